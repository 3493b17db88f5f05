/*
 * Keeps one GhostReviewsManager alive at a time, for the current Upsource project id, and stores
 * each project's manager state as XML in the workspace file. getManager swaps the active manager
 * when a different id is requested, first writing the old manager's state into myElements.
 * getState and loadState move that map to and from a single "state" element. initialize drops the
 * manager on a URL or project-id change, reloads ghosts when the server reports them materialized,
 * and commits on new revisions. Lock on myElements when touching myManager, myProjectId or the
 * map.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.events.NewRevisionsEventDescriptor;
import com.jetbrains.upsource.idea.events.ReviewGhostsMaterializedEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;
import com.jetbrains.upsource.idea.reviews.UpsourceReviewManagerListener;
import com.jetbrains.upsource.idea.util.UpsourceProjectService;
import com.jetbrains.upsource.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
    name = "GhostReviewsManagerService",
    storages = @Storage(file = "$WORKSPACE_FILE$")
)
public class GhostReviewsManagerService extends UpsourceProjectService implements PersistentStateComponent<Element> {

  protected GhostReviewsManagerService(@NotNull Project project) {
    super(project);
  }

  @Override
  public void initialize() {
    // Without an events manager nothing is registered at all: no settings listener, no event
    // listeners and no initial commit.
    final UpsourceEventsManager eventsManager = UpsourceEventsManager.getInstance(myProject);
    if (eventsManager == null) {
      return;
    }
    final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    if (settings != null) {
      // Remembers the URL so the listener can tell whether a settings change really switched
      // servers.
      myUpsourceUrl = settings.getUpsourceUrl();
      settings.addListener(() -> {
        final UpsourceProjectSettings updatedSettings = UpsourceProjectSettings.getInstance(myProject);
        if (updatedSettings != null) {
          String upsourceUrl = updatedSettings.getUpsourceUrl();
          boolean changed = false;
          if (!Objects.equals(myUpsourceUrl, upsourceUrl)) {
            changed = true;
            myUpsourceUrl = upsourceUrl;
          }
          // a different server or project invalidates the current manager; keep its state first
          synchronized (myElements) {
            if (changed || !Objects.equals(myProjectId, updatedSettings.getProjectId())) {
              // myProjectId still holds the old id here, so the state is filed under the project
              // being left; the next getManager call builds a fresh manager.
              saveManagerState();
              myManager = null;
            }
          }
        }
      });
    }

    // New revisions, and a resubscription after a lost connection, both commit the manager for the
    // project id currently in settings.
    eventsManager.addListener(NewRevisionsEventDescriptor.INSTANCE, new UpsourceEventListener<Void>() {
      @Override
      public void onEventTriggered(@Nullable Void unused) {
        commitIfLegacy();
      }

      @Override
      public void onResubscribed() {
        commitIfLegacy();
      }
    });

    eventsManager.addListener(ReviewGhostsMaterializedEventDescriptor.INSTANCE, new UpsourceEventListener<String>() {
      @Override
      public void onEventTriggered(@Nullable String projectId) {
        // The event names a project id, so getManager may switch the active manager to that id
        // before ghosts are reloaded.
        final GhostReviewsManager manager = getManager(projectId);
        if (manager != null) {
          manager.loadGhostsAdjustState();
        }
      }

      @Override
      public void onResubscribed() {
        // Unlike an event, a resubscription only reloads a manager that is already active and
        // never creates one.
        synchronized (myElements) {
          if (myManager != null) {
            myManager.loadGhostsAdjustState();
          }
        }
      }
    });

    commitIfLegacy();
  }

  /**
   * Serialises the active manager into a projectManager element tagged with myProjectId and
   * replaces that id's map entry; does nothing without an active manager. Callers hold the
   * myElements lock.
   */
  private void saveManagerState() {
    GhostReviewsManager manager = myManager;
    if (manager != null) {
      final Element entry = new Element(PROJECT_MANAGER_TAG);
      entry.setAttribute(PROJECT_ID_ATTRIBUTE, myProjectId);
      manager.writeExternal(entry);
      myElements.put(myProjectId, entry);
    }
  }

  @Nullable
  public static GhostReviewsManagerService getInstance(@NotNull Project project) {
    // Looks the service up inside a read action and gives null for a disposed project.
    return ApplicationManager.getApplication().runReadAction(
        (Computable<GhostReviewsManagerService>) () -> project.isDisposed() ? null : ServiceManager.getService(project, GhostReviewsManagerService.class)
    );
  }

  @Nullable
  public GhostReviewsManager getManager(@Nullable String projectId) {
    // A null or empty id yields no manager and leaves the active one untouched.
    if (StringUtil.isEmpty(projectId)) {
      return null;
    }
    synchronized (myElements) {
      GhostReviewsManager manager = myManager;
      if (manager == null || !Objects.equals(myProjectId, projectId)) {
        saveManagerState();
        // the new manager starts from the state saved for the previously active project, if any
        final String legacyProjectId = !StringUtil.isEmpty(myProjectId) ? myProjectId : projectId;
        // Example: with myProjectId "A", a request for "B" saves A's state under "A" and seeds B's
        // manager from that same "A" entry; only when myProjectId is still empty is the entry for
        // the requested id itself used.
        manager = myManager = new GhostReviewsManager(this, myProject, projectId, myElements.get(legacyProjectId));
      }
      // Set only after the swap, so saveManagerState above still filed state under the old id.
      myProjectId = projectId;
      return manager;
    }
  }

  public void addListener(@NotNull UpsourceReviewManagerListener listener) {
    myListeners.add(listener);
  }

  @NotNull
  protected List<UpsourceReviewManagerListener> getListeners() {
    //noinspection ConstantConditions
    return myListeners;
  }

  /**
   * When settings or their project id are missing, getManager returns null and nothing is
   * committed.
   */
  private void commitIfLegacy() {
    UpsourceProjectSettings upsourceSettings = UpsourceProjectSettings.getInstance(myProject);
    String projectId = upsourceSettings != null ? upsourceSettings.getProjectId() : null;
    final GhostReviewsManager manager = getManager(projectId);
    if (manager != null) {
      manager.commit();
    }
  }

  @Override
  @Nullable
  public Element getState() {
    // Children are clones because a JDOM element can have only one parent and the map keeps the
    // originals.
    final Element state = new Element("state");
    synchronized (myElements) {
      // Saving first puts the active manager's latest state into the snapshot.
      saveManagerState();
      myElements.values().forEach(element -> state.addContent(element.clone()));
    }
    return state;
  }

  @Override
  public void loadState(@Nullable Element state) {
    synchronized (myElements) {
      // Resetting the manager and id makes the next getManager build from the loaded entries;
      // children without a projectId are dropped and a repeated id keeps the later entry.
      myManager = null;
      myProjectId = null;
      myElements.clear();
      if (state != null) {
        state.getChildren().forEach(entry -> {
          final String projectId = entry.getAttributeValue(PROJECT_ID_ATTRIBUTE);
          if (projectId != null) {
            myElements.put(projectId, entry);
          }
        });
      }
    }
  }

  /**
   * The one live manager, belonging to myProjectId; null until getManager runs and again after a
   * server or project change or loadState.
   */
  private GhostReviewsManager myManager = null;

  private String myProjectId = null;
  /**
   * Saved manager elements keyed by project id.
   */
  private final Map<String, Element> myElements = new HashMap<>();

  private String myUpsourceUrl = null;

  /**
   * getListeners hands out this list itself, not a copy.
   */
  private final List<UpsourceReviewManagerListener> myListeners = new ArrayList<>();

  // Keys for persistence state
  private static final String PROJECT_MANAGER_TAG = "projectManager";
  private static final String PROJECT_ID_ATTRIBUTE = "projectId";

}
