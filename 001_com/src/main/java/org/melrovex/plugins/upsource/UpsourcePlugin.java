/*
 * Declares the same four settings as the other plugin class and registers this package's
 * PushIssuesJob, which only logs issues and posts nothing.
 */
package org.melrovex.plugins.upsource;

import org.sonar.api.Plugin;
import org.sonar.api.Properties;
import org.sonar.api.Property;
import org.sonar.api.PropertyType;

/**
 * The token is PASSWORD-typed and neither a global nor a project-level setting; project id and
 * revision are project-level, and revision is not offered per module.
 */
@Properties({
        @Property(
                key = UpsourcePlugin.UPSOURCE_SERVER,
                defaultValue = "",
                name = "Upsource server URL",
                description = "URL to Upsource server", global = true),
        @Property(
                key = UpsourcePlugin.UPSOURCE_TOKEN,
                name = "Upsource project integration token",
                description = "Token to push inspections to Upsource", project = false, global = false, type = PropertyType.PASSWORD),
        @Property(
                key = UpsourcePlugin.UPSOURCE_PROJECT,
                name = "Upsource project id",
                description = "Id of the Upsource project", project = true, global = false),
        @Property(
                key = UpsourcePlugin.UPSOURCE_REVISION,
                name = "VCS revision id",
                description = "Id of the VCS revision", project = true, module = false, global = false)
})
public class UpsourcePlugin implements Plugin {
    // This package's PushIssuesJob reads its settings through these constants.
    public static final String UPSOURCE_SERVER = "sonar.upsource.url";
    public static final String UPSOURCE_PROJECT = "sonar.upsource.project";
    public static final String UPSOURCE_REVISION = "sonar.upsource.revision";
    public static final String UPSOURCE_TOKEN = "sonar.upsource.token";

    @Override
    public void define(Plugin.Context context) {
        context.addExtension(PushIssuesJob.class);
    }
}
