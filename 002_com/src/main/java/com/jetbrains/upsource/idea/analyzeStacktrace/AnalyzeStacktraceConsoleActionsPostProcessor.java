/*
 * Adds one extra action to each console action array passed in. The action is visible only on the
 * toolbar place "ANALYZE_STACKTRACE_PANEL_TOOLBAR", and it sends the console editor's whole text
 * to AnalyzeStacktraceDialog.openStacktrace.
 */
package com.jetbrains.upsource.idea.analyzeStacktrace;

import com.intellij.execution.actions.ConsoleActionsPostProcessor;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import icons.UpsourceIcons;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class AnalyzeStacktraceConsoleActionsPostProcessor extends ConsoleActionsPostProcessor {
    @NotNull
    @Override
    public AnAction[] postProcess(@NotNull ConsoleView console, @NotNull AnAction[] actions) {
        // The copy keeps the original actions in order and adds one null slot at the end, which
        // the next line fills; for 3 incoming actions the result has 4.
        final AnAction[] newActions = Arrays.copyOf(actions, actions.length + 1);
        newActions[actions.length] = new AnAction("Analyze Using Upsource",
                "Detect relevant VCS revision and analyze stacktrace in context of it", UpsourceIcons.LOGO_SMALL) {
            @Override
            public void update(AnActionEvent e) {
                // Any other place, such as a menu, both hides and disables the action.
                e.getPresentation().setEnabledAndVisible("ANALYZE_STACKTRACE_PANEL_TOOLBAR".equals(e.getPlace()));
            }

            @Override
            public void actionPerformed(AnActionEvent e) {
                final Project project = e.getProject();
                // Without a project or an editor in the event data, the action does nothing.
                if (project == null) return;

                final Editor editor = e.getData(PlatformDataKeys.EDITOR);
                if (editor == null) return;

                // The whole document is sent, not a selection.
                final String stacktrace = editor.getDocument().getText();
                AnalyzeStacktraceDialog.openStacktrace(project, stacktrace);
            }
        };
        return newActions;
    }
}
