// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.authorization;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Launcher;

import java.awt.Component;
import java.nio.file.Path;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 4: logging in to GitHub for third-party sync; the token is kept per server URL, also after a restart. */
class ThirdPartyLoginOrLogoutActionTest {
  private static final String ACTION = "Upsource.GithubLoginOrLogout";
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  private static String actionText(Project project) throws Exception {
    return onEdt(() -> {
      AnAction action = ActionManager.getInstance().getAction(ACTION);
      Presentation presentation = action.getTemplatePresentation().clone();
      action.update(new AnActionEvent(null, DataManager.getInstance().getDataContext((Component)WindowManager.getInstance().getIdeFrame(project)),
                                      "MainMenu", presentation, ActionManager.getInstance(), 0));
      return presentation.getText();
    });
  }

  @Test
  void githubLoginStoresTheTokenForTheServerUrl() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startConnected(true);
    String url = fixture.server.getUrl();
    assertEquals(UpsourceBundle.message("login.to.github.action.text"), actionText(project));

    String printed = output(() -> {
      assertTrue(onEdt(() -> Launcher.performAction(ACTION)));
      waitUntil("the token is stored", () -> !UpsourceGlobalSettings.getInstance().getGithubToken(url).isEmpty());
      return null;
    });
    assertTrue(printed.contains("Browser: " + url + "~thirdparty/GitHub"), printed);
    String token = UpsourceGlobalSettings.getInstance().getGithubToken(url);
    assertEquals(UpsourceBundle.message("logout.from.github.action.text"), actionText(project));

    Launcher.stop();
    Project reopened = fixture.startHost();
    waitUntil("connected again", () -> AuthManager.getInstance(reopened).compute(c -> c != null));
    assertEquals(token, UpsourceGlobalSettings.getInstance().getGithubToken(url));
  }
}
