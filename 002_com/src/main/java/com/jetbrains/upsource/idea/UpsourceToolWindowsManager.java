/*
 * Keeps the "Reviews" and "News Feed" tool windows available only while
 * Util.isUpsourceIntegrationAvailable returns true for the project. Setup is deferred through
 * Util.invokeLater. After setup, updateToolWindows runs in three cases: when the settings change,
 * when one of the two windows is registered, and once directly at the end of setup. All three
 * paths share the project and the fixed ID list.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerAdapter;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.util.ArrayUtil;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.Util;

import org.jetbrains.annotations.NotNull;

public class UpsourceToolWindowsManager extends AbstractProjectComponent {
    private static final String[] TOOL_WINDOW_IDS = {"Reviews", "News Feed"};

    protected UpsourceToolWindowsManager(Project project) {
        super(project);
    }

    @Override
    public void initComponent() {
        Util.invokeLater(() -> {
            final UpsourceProjectSettings projectSettings = UpsourceProjectSettings.getInstance(myProject);
            // Without settings, no listener is added and nothing is refreshed, so the windows keep
            // whatever availability they already had.
            if (projectSettings == null) return;
            projectSettings.addListener(this::updateToolWindows);

            ((ToolWindowManagerEx) ToolWindowManager.getInstance(myProject)).addToolWindowManagerListener(new ToolWindowManagerAdapter() {
                @Override
                public void toolWindowRegistered(@NotNull String id) {
                    // A window registered after setup would otherwise miss the update; IDs outside
                    // the list are ignored.
                    if (ArrayUtil.contains(id, TOOL_WINDOW_IDS)) {
                        updateToolWindows();
                    }
                }
            });
            // Both listeners react only to later events, so the current state is applied once
            // here.
            updateToolWindows();
        });
    }

    private void updateToolWindows() {
        boolean hasUpsourceProjectInfos = Util.isUpsourceIntegrationAvailable(myProject);
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(myProject);
        for (String id : TOOL_WINDOW_IDS) {
            ToolWindow toolWindow = toolWindowManager.getToolWindow(id);
            // A window that is not registered yet is skipped here; the registration listener
            // updates it later.
            if (toolWindow != null) {
                toolWindow.setAvailable(hasUpsourceProjectInfos, null);
            }
        }
    }
}
