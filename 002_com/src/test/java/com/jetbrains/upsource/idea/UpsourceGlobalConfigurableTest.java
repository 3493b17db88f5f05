/*
 * Tests the global settings page. apply clicks check boxes found by their bundle text, unticks
 * COMMENTS in the notification list, and applies. The test then checks the indicator's visibility,
 * restarts the host, and reads UpsourceGlobalSettings.MyState. The indicator helper is shared with
 * the status-bar test.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.CheckBoxList;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import com.jetbrains.upsource.idea.feed.notifications.NotificationType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.stream.Collectors;
import javax.swing.AbstractButton;
import javax.swing.JComponent;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 2: the global settings page; its options persist and the status-bar indicator follows the first one. */
class UpsourceGlobalConfigurableTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  /**
   * The widget appears some time after start, so the helper first polls for it, then returns the
   * component of the widget cast to CustomStatusBarWidget.
   */
  static JComponent indicator(Project project) throws Exception {
    waitUntil("the indicator is added", () -> WindowManager.getInstance().getStatusBar(project).getWidget(StatusBarConnectionIndicatorManager.WIDGET_ID) != null);
    return onEdt(() -> ((CustomStatusBarWidget)WindowManager.getInstance().getStatusBar(project).getWidget(StatusBarConnectionIndicatorManager.WIDGET_ID)).getComponent());
  }

  private static AbstractButton button(JComponent page, String key) {
    // Walks the whole component tree and matches a button by its shown text against the bundle
    // message. A key with no matching button fails with an AssertionError naming the key.
    for (Component c : UIUtil.uiTraverser(page)) {
      if (c instanceof AbstractButton && UpsourceBundle.message(key).equals(((AbstractButton)c).getText())) return (AbstractButton)c;
    }
    throw new AssertionError(key);
  }

  /** Clicks the named check boxes of the page, unchecks the comment notifications and applies. */
  private static void apply(String... keys) throws Exception {
    onEdt(() -> {
      ShowSettingsUtil.SettingsPanel settings = new ShowSettingsUtil.SettingsPanel();
      JComponent page = settings.select(UpsourceBundle.message("upsource.global.configurable.display.name"));
      // doClick toggles, so each key flips its box from whatever state it currently has. The
      // assertions show the defaults: indicator shown, hide-resolved off, suggest-review on.
      for (String key : keys) button(page, key).doClick();
      // COMMENTS is set to unticked rather than toggled, so every apply leaves it off whatever its
      // prior state.
      UIUtil.findComponentOfType(page, CheckBoxList.class).setItemSelected(NotificationType.COMMENTS, false);
      settings.apply();
      return null;
    });
  }

  @Test
  void optionsArePersistedAndTheIndicatorIsHiddenOrShown() throws Exception {
    host = new HostFixture(root);
    Project project = host.start();
    assertTrue(indicator(project).isVisible());
    // Three flips: the indicator goes from shown to hidden, hide-resolved turns on, and
    // suggest-review turns off. These are exactly the values read after the restart.
    apply("upsource.settings.hide.resolved.discussions.in.editor", "upsource.settings.suggest.review", "upsource.settings.show.indicator.checkbox");
    assertFalse(indicator(project).isVisible());

    project = host.restart();
    assertFalse(indicator(project).isVisible());
    UpsourceGlobalSettings.MyState state = onEdt(() -> UpsourceGlobalSettings.getInstance().getState());
    assertFalse(state.isShowIndicator());
    assertTrue(state.isHideResolvedDiscussionsInEditor());
    assertFalse(state.isSuggestReview());
    // The expected set is every NotificationType name except COMMENTS, so all the other types stay
    // ticked.
    assertEquals(EnumSet.complementOf(EnumSet.of(NotificationType.COMMENTS)).stream().map(Enum::name).collect(Collectors.toSet()), state.getNotificationTypes());

    // A second click on the indicator box turns it back on, and the indicator shows again without
    // a restart.
    apply("upsource.settings.show.indicator.checkbox");
    assertTrue(indicator(project).isVisible());
  }
}
