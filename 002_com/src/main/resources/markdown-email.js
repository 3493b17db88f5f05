// Markdown to HTML with inline styles; the style of each renderer rule is kept in mdCustomRules, so it can be edited after this script runs.
var mdCustomRules = {
  paragraph_open: 'margin: 0 0 8px 0;color: #333333;',
  heading_open: 'margin: 0 0 8px 0;color: #333333;',
  blockquote_open: 'margin: 0 0 8px 0;padding-left: 16px;border-left: 4px solid #DDDDE1;color: #777777;',
  bullet_list_open: 'margin: 0 0 8px 0;padding-left: 0;',
  ordered_list_open: 'margin: 0 0 8px 0;padding-left: 0;',
  hr: 'border: 0;border-top: 1px solid #DDDDE1;',
  code_inline: 'padding: 2px 4px;background-color: #EAEAED;font-family: monospace;',
  code_block: 'margin: 0 0 8px 0;padding: 2px 4px;background-color: #EAEAED;font-family: monospace;',
  fence: 'margin: 0 0 8px 0;padding: 2px 4px;background-color: #EAEAED;font-family: monospace;'
};

var md = markdownit();

(function () {
  var rules = md.renderer.rules, escapeHtml = md.utils.escapeHtml;
  ['paragraph_open', 'heading_open', 'blockquote_open', 'bullet_list_open', 'ordered_list_open', 'hr'].forEach(function (name) {
    rules[name] = function (tokens, idx, options, env, self) {
      tokens[idx].attrSet('style', mdCustomRules[name]);
      return self.renderToken(tokens, idx, options);
    };
  });
  rules.code_inline = function (tokens, idx) {
    return '<code style="' + mdCustomRules.code_inline + '">' + escapeHtml(tokens[idx].content) + '</code>';
  };
  rules.code_block = rules.fence = function (tokens, idx) {
    var token = tokens[idx];
    return '<pre style="' + mdCustomRules[token.type] + '"><code>' + escapeHtml(token.content) + '</code></pre>\n';
  };
})();
