/*
 * Post-analysis job that checks the same three required settings as the pushing variant, logs the
 * server URL and revision, and then, in issues analysis mode, writes one info line per file issue
 * with its component key, line, message and severity. Nothing is sent to the server; the log is
 * the only output.
 */
package org.melrovex.plugins.upsource;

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
        // A missing or empty server, project or revision ends the job with an error before
        // anything else is logged.
        String upsourceUrl = settings.getString(UpsourcePlugin.UPSOURCE_SERVER);
        if (upsourceUrl == null || upsourceUrl.isEmpty()) {
            LOGGER.error("Cannot post issues to Upsource: key " + UpsourcePlugin.UPSOURCE_SERVER + " is not defined");
            return;
        }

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

        // These two lines are logged before the mode check, so they appear even when no issues are
        // listed.
        LOGGER.info("sonar.upsource.url: " + upsourceUrl);
        LOGGER.info("sonar.upsource.revision: " + upsourceRevision);

        StringBuilder xml = new StringBuilder();

        // Outside issues mode the job stops here without listing issues.
        if (!context.analysisMode().isIssues()) {
            return;
        }
        for (PostJobIssue issue : context.issues()) {
            // As in the pushing job, an issue without a component is skipped
            // here.
            if (issue.inputComponent() == null || !issue.inputComponent().isFile()) {
                continue; // file issues only
            }
            String issueKey = issue.ruleKey().toString();
            Integer issueLine = issue.line();
            String message = issue.message();
            Severity severity = issue.severity();
            String fileKey = issue.inputComponent().key();
            // Placeholders are filled in order, e.g. "OPEN app:src/Main.java:12 : Remove
            // this(MAJOR)".
            LOGGER.info("OPEN {}:{} : {}({})", fileKey, issueLine, message, severity );
        }
    }
}
