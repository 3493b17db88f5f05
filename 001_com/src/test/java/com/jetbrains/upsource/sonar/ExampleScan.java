/*
 * Runs this plug-in's post-jobs without a real scanner. main turns its arguments into settings and
 * a text file into issues, then calls scan. scan defines the plug-in, builds each registered
 * extension from the settings and executes every PostJob with a context from context. file,
 * component and issue build the minimal scanner objects those jobs read, and PushIssuesJobTest
 * calls scan the same way.
 */
package com.jetbrains.upsource.sonar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.Plugin;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.batch.AnalysisMode;
import org.sonar.api.batch.fs.InputComponent;
import org.sonar.api.batch.postjob.PostJob;
import org.sonar.api.batch.postjob.PostJobContext;
import org.sonar.api.batch.postjob.internal.DefaultPostJobDescriptor;
import org.sonar.api.batch.postjob.issue.PostJobIssue;
import org.sonar.api.batch.rule.Severity;
import org.sonar.api.config.Configuration;
import org.sonar.api.config.Settings;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.utils.Version;

/**
 * Example that does the code-quality scanner's part, and no more, for this plug-in: it defines the plug-in,
 * creates its extensions with the analysis settings and runs each post-job in issues mode over file issues
 * read from a text file, one issue a line: component key, line ("-" for none), severity, message.
 * <p>
 * Usage: ExampleScan issues.txt sonar.upsource.url=http://127.0.0.1:8080 sonar.upsource.project=p
 * sonar.upsource.revision=abc sonar.projectKey=app [sonar.upsource.token=...]
 */
public class ExampleScan {
    public static void main(String[] args) throws Exception {
        Map<String, String> properties = new HashMap<>();
        // Index 0 is the issue file. Each setting splits at its first '=', so a=b=c gives key a
        // and value b=c.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        List<PostJobIssue> issues = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            // The limit of four keeps spaces inside the message: "app:src/A.java 12 MAJOR Unused
            // import" yields four parts, the last being "Unused import". Shorter lines, blank ones
            // included, are skipped.
            String[] parts = line.trim().split("\\s+", 4);
            if (parts.length == 4) {
                // A line field of - becomes null; anything else must parse as an integer. The
                // severity must name a Severity constant exactly, or the parse throws.
                issues.add(issue(file(parts[0]), "-".equals(parts[1]) ? null : Integer.valueOf(parts[1]), Severity.valueOf(parts[2]), parts[3]));
            }
        }
        scan(properties, issues, true);
    }

    /** Defines the plug-in and runs each post-job it registers, the way the scanner does. */
    public static void scan(Map<String, String> properties, List<PostJobIssue> issues, boolean issuesMode) throws Exception {
        MapSettings settings = new MapSettings();
        settings.addProperties(properties);
        Plugin.Context context = new Plugin.Context(SonarRuntimeImpl.forSonarQube(Version.create(6, 7), SonarQubeSide.SCANNER));
        new UpsourcePlugin().define(context);
        for (Object extension : context.getExtensions()) {
            // Each extension must be a Class with a public constructor taking Settings. Extensions
            // that are not post-jobs are built and then dropped.
            Object instance = ((Class<?>) extension).getConstructor(Settings.class).newInstance(settings);
            if (instance instanceof PostJob) {
                PostJob job = (PostJob) instance;
                DefaultPostJobDescriptor descriptor = new DefaultPostJobDescriptor();
                job.describe(descriptor);
                System.out.println("Running post-job: " + descriptor.name());
                // Every job gets a new context over the same settings and the same issue list.
                job.execute(context(settings, issues, issuesMode));
            }
        }
    }

    static PostJobContext context(Settings settings, List<PostJobIssue> issues, boolean issuesMode) {
        return new PostJobContext() {
            public Settings settings() { return settings; }
            // The cast means the settings passed in must be a MapSettings, as scan provides.
            public Configuration config() { return ((MapSettings) settings).asConfig(); }
            public AnalysisMode analysisMode() {
                return new AnalysisMode() {
                    // Preview is never reported, and exactly one of issues and publish is true.
                    public boolean isPreview() { return false; }
                    public boolean isIssues() { return issuesMode; }
                    public boolean isPublish() { return !issuesMode; }
                };
            }
            public Iterable<PostJobIssue> issues() { return issues; }
            // No resolved issues are ever served.
            public Iterable<PostJobIssue> resolvedIssues() { return new ArrayList<>(); }
        };
    }

    public static InputComponent file(String key) {
        return component(key, true);
    }

    public static InputComponent component(String key, boolean isFile) {
        return new InputComponent() {
            public String key() { return key; }
            public boolean isFile() { return isFile; }
        };
    }

    /**
     * key and ruleKey are always null and isNew is always true. toString gives, for example,
     * app:src/A.java:12 Unused import.
     */
    public static PostJobIssue issue(InputComponent component, Integer line, Severity severity, String message) {
        return new PostJobIssue() {
            public String key() { return null; }
            public RuleKey ruleKey() { return null; }
            public String componentKey() { return component == null ? null : component.key(); }
            public InputComponent inputComponent() { return component; }
            public Integer line() { return line; }
            public String message() { return message; }
            public Severity severity() { return severity; }
            public boolean isNew() { return true; }
            public String toString() { return componentKey() + ":" + line + " " + message; }
        };
    }
}
