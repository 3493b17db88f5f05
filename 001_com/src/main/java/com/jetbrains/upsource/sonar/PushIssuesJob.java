/*
 * Post-analysis job that collects the file-level issues of a SonarQube analysis into an XML
 * document and POSTs it to an inspections endpoint on the configured Upsource server. execute
 * reads the server URL, project id and revision from the injected Settings and stops with a logged
 * error if any of them is missing; the token is optional. It then runs only in issues analysis
 * mode, builds one issue element per file issue through appendChild, serializes the tree with
 * documentToString and sends it in a single request. Failures inside the main try block are logged
 * rather than thrown out of execute.
 */
package com.jetbrains.upsource.sonar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.sonar.api.batch.BatchSide;
import org.sonar.api.batch.InstantiationStrategy;
import org.sonar.api.batch.postjob.PostJob;
import org.sonar.api.batch.postjob.PostJobContext;
import org.sonar.api.batch.postjob.PostJobDescriptor;
import org.sonar.api.batch.postjob.issue.PostJobIssue;
import org.sonar.api.batch.rule.Severity;
import org.sonar.api.config.Settings;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * One instance per analysis task; the Settings it receives hold the sonar.upsource.* keys declared
 * on UpsourcePlugin.
 */
@BatchSide
@InstantiationStrategy("PER_TASK")
public class PushIssuesJob implements PostJob {
    private static final Logger LOGGER = Loggers.get(PushIssuesJob.class);
    private final Settings settings;

    public PushIssuesJob(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void describe(PostJobDescriptor descriptor) {
        descriptor.name("Push issues to Upsource");
    }

    @Override
    public void execute(PostJobContext context) {
        // Required keys are checked in the order server, project, revision; the first missing or
        // empty one is logged and ends the job before any issue is read.
        String upsourceUrl = settings.getString(UpsourcePlugin.UPSOURCE_SERVER);

        if (upsourceUrl == null || upsourceUrl.isEmpty()) {
            LOGGER.error("Cannot post issues to Upsource: key " + UpsourcePlugin.UPSOURCE_SERVER + " is not defined");
            return;
        }

        // The token may be absent; it only adds an Authorization header when it is non-empty.
        String upsourceToken = settings.getString(UpsourcePlugin.UPSOURCE_TOKEN);

        String upsourceProject = settings.getString(UpsourcePlugin.UPSOURCE_PROJECT);
        if (upsourceProject == null || upsourceProject.isEmpty()) {
            LOGGER.error("Cannot post issues to Upsource: key " + UpsourcePlugin.UPSOURCE_PROJECT + " is not defined");
            return;
        }

        String upsourceRevision = settings.getString(UpsourcePlugin.UPSOURCE_REVISION);
        if (upsourceRevision == null || upsourceRevision.isEmpty()) {
            LOGGER.error("Cannot post issues to Upsource: key " + UpsourcePlugin.UPSOURCE_REVISION + " is not defined");
            return;
        }

        // The project key is used below to strip the "<key>:" prefix from each component key.
        String sonarProjectKey = settings.getString("sonar.projectKey");
        String sonarSources = settings.getString("sonar.sources");

        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The root is <issues version="1">; each file issue becomes a child <issue> holding
            // file, line, message and severity elements in that order.
            Element issues = (Element) document.appendChild(document.createElement("issues"));
            issues.setAttribute("version", "1");

            // Outside issues mode the job returns silently, with nothing posted or logged.
            if (!context.analysisMode().isIssues()) {
                return;
            }
            // The count decides whether a request is made at all and is reported in both the
            // success log and the failure message.
            AtomicInteger issuesCount = new AtomicInteger(0);
            for (PostJobIssue issue : context.issues()) {
                if (issue.inputComponent() == null || !issue.inputComponent().isFile()) {
                    continue; // file issues only
                }
                Integer issueLine = issue.line();
                String message = issue.message();
                Severity severity = issue.severity();
                String fileKey = issue.inputComponent().key();

                if (! fileKey.startsWith(sonarProjectKey + ":")) {
                    // the file path is taken from the part of the key after "<project key>:"
                    LOGGER.warn("File issue key does not start with project key: " + issue);
                    continue;
                }

                Element issueElement = (Element) issues.appendChild(document.createElement("issue"));
                // Example: project key "app" and component key "app:src/Main.java" give
                // substring(4) = "src/Main.java", sent as "/src/Main.java".
                appendChild(document, issueElement, "file", "/" + fileKey.substring(sonarProjectKey.length() + 1));
                appendChild(document, issueElement, "line", issueLine == null ? "0" : Integer.toString(issueLine));
                appendChild(document, issueElement, "message", message);
                appendChild(document, issueElement, "severity", severity.name());

                issuesCount.incrementAndGet();
            }

            // When there were no issues, or every one was skipped, no request is made.
            if (issuesCount.get() == 0) {
                LOGGER.warn("No issues found to post to Upsource");
                return;
            }

            String result = documentToString(document);

            // suffix adds a trailing slash only when absent, so a base of "srv" and one of "srv/"
            // both give "srv/~inspections/<project>/<revision>/sonar".
            URI uri = URI.create(suffix(upsourceUrl, "/") + "~inspections/" + upsourceProject + "/" + upsourceRevision + "/sonar");
            try {
                HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // The token is sent verbatim after "Basic ", so it must already be the encoded
                // credential; no encoding happens here.
                if (upsourceToken != null && !upsourceToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Basic " + upsourceToken);
                }
                // The declared charset matches the UTF-8 bytes written below.
                conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                try {
                    // All headers must be set before connect; getResponseCode completes the
                    // exchange, and disconnect in finally runs even when writing or reading fails.
                    conn.connect();

                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(result.getBytes(StandardCharsets.UTF_8));
                    }

                    int responseCode = conn.getResponseCode();
                    // The response code is only logged, whatever its value.
                    LOGGER.info("Posted " +issuesCount.get() + " issues to " + uri.toString() + ". Response code: " + responseCode);
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable t) {
                // Wrapping attaches the issue count and target URI to the failure; the outer catch
                // then logs it with its cause.
                throw new Error("Posting " + issuesCount.get() + " issues to " + uri.toString(), t);
            }
        } catch (Throwable e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Returns text unchanged if it already ends with suffix, otherwise appends it once: "srv"
     * becomes "srv/", "srv/" stays "srv/".
     */
    private String suffix(String text, String suffix) {
        return text.endsWith(suffix) ? text : text + suffix;
    }

    /**
     * Adds <name>value</name> under root; markup characters in value are escaped when the document
     * is serialized.
     */
    private static void appendChild(Document document, Element root, String name, String value) {
        Node node = root.appendChild(document.createElement(name));
        node.appendChild(document.createTextNode(value));
    }

    /**
     * Produces pretty-printed XML with "\n" line breaks and no XML declaration; the cast requires
     * the builder's DOM implementation to support Load and Save.
     */
    private static String documentToString(final Document document) {
        // Get an implementation of the DOM Level 3 LoadSave interface
        DOMImplementationLS domImplementation = (DOMImplementationLS) document.getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();
        lsSerializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        lsSerializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        lsSerializer.setNewLine("\n");
        String xmlString = lsSerializer.writeToString(document);
        return xmlString;
    }
}
