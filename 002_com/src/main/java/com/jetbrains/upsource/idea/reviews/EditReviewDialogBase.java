/*
 * Dialog for editing a review's title and its participants, grouped by role. The role-to-users map
 * is the working state: adding a user goes through a role popup, then a user chooser, then a map
 * update and a full tree rebuild. Removing a user edits the map and the tree model in place. The
 * tree is rebuilt from the map by doUpdateParticipantsTree, which runs during construction and
 * again after setParticipants or any add. Callers read the result back through getReviewTitle and
 * getNewParticipants, and getNewParticipants reads from the tree, not from the map.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.LoadingDecorator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.users.BaseParticipantsListPopup;
import com.jetbrains.upsource.idea.util.UsersUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base dialog; the project, connector, panel and loading decorator are protected so subclasses can
 * use them.
 */
public class EditReviewDialogBase extends DialogWrapper {
  @NotNull
  private final JBTextField myTitleField = new JBTextField();
  @NotNull
  protected final Project myProject;
  @NotNull
  protected final LoadingDecorator myLoadingDecorator;
  @NotNull
  protected final JPanel myPanel = new JPanel(new BorderLayout());
  @NotNull
  private final Tree myTree = new Tree();
  @NotNull
  private final Review myReview;
  @NotNull
  protected final UpsourceConnector myClient;
  /**
   * Working copy of participants per role; a role may have no entry at all, and setParticipants
   * replaces the whole map.
   */
  @NotNull
  private Map<ReviewParticipantRole, List<MyUserData>> myParticipants = new HashMap<>();

  public EditReviewDialogBase(@NotNull Project project, @NotNull Review review, @NotNull UpsourceConnector client) {
    super(project);
    myProject = project;
    myReview = review;
    myClient = client;

    JPanel topPanel = new JPanel(new VerticalFlowLayout(0, 0, 0, true, false));

    final JBLabel titleLabel = new JBLabel(UpsourceBundle.message("edit.review.dialog.title.label"));
    //noinspection MagicConstant
    titleLabel.setBorder(IdeBorderFactory.createEmptyBorder(0, 0, 0, 5));
    titleLabel.setLabelFor(myTitleField);

    JPanel titlePanel = new JPanel(new BorderLayout());
    titlePanel.add(titleLabel, BorderLayout.WEST);
    titlePanel.add(myTitleField, BorderLayout.CENTER);
    topPanel.add(titlePanel);

    final JBLabel participantsLabel = new JBLabel(UpsourceBundle.message("edit.review.dialog.participants.label"));
    //noinspection MagicConstant
    participantsLabel.setBorder(IdeBorderFactory.createEmptyBorder(10, 0, 5, 0));
    participantsLabel.setLabelFor(myTree);
    topPanel.add(participantsLabel);

    myPanel.add(topPanel, BorderLayout.NORTH);

    // Empty placeholder model; doUpdateParticipantsTree installs the real one a few lines below.
    myTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
    myTree.setRootVisible(false);
    new TreeSpeedSearch(myTree);
    myTree.setCellRenderer(new NodeRenderer());
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    final ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(myTree);
    toolbarDecorator.setToolbarPosition(ActionToolbarPosition.RIGHT);
    toolbarDecorator.setAddAction(anActionButton -> showAddNewParticipantPopup(anActionButton.getDataContext(), anActionButton.getPreferredPopupPoint()));
    // Only user nodes directly under a role node are removed. A user node exists only when its
    // role had a list during the rebuild, so the map lookup below finds that list.
    toolbarDecorator.setRemoveAction(anActionButton -> {
      final TreePath selectionPath = myTree.getSelectionModel().getSelectionPath();
      final Object selectedNode = selectionPath != null ? selectionPath.getLastPathComponent() : null;
      if (selectedNode instanceof DefaultMutableTreeNode) {
        final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)selectedNode;
        TreeNode parent = treeNode.getParent();
        final Object userObject = treeNode.getUserObject();
        if (userObject instanceof MyUserData && parent instanceof MyRoleNode) {
          ReviewParticipantRole role = (ReviewParticipantRole)((MyRoleNode)parent).getUserObject();
          // Authors cannot be removed; the button silently does nothing for them.
          if (role != ReviewParticipantRole.AUTHOR) {
            // MyUserData does not override equals, so this removes by identity. That works because
            // tree nodes hold the same instances that are stored in the lists.
            myParticipants.get(role).remove(userObject);
            ((DefaultTreeModel)myTree.getModel()).removeNodeFromParent(treeNode);
          }
        }
      }
    });

    // The toolbar panel is wrapped so a loading overlay can be shown, and it is tied to the
    // dialog's disposable so it goes away with the dialog.
    myLoadingDecorator = new LoadingDecorator(toolbarDecorator.createPanel(), myDisposable, 300);
    myPanel.add(myLoadingDecorator.getComponent(),BorderLayout.CENTER);
    myPanel.setPreferredSize(new Dimension(300, 200));

    // Builds the initial tree, so every non-author role shows up as an empty group even before
    // setParticipants is called.
    doUpdateParticipantsTree();

    // Must stay last, because DialogWrapper.init builds the UI through createCenterPanel, which
    // returns the panel assembled above.
    init();
  }


  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    final String title = getReviewTitle();
    // The title is trimmed first, so a whitespace-only title such as "   " becomes "" and is
    // reported on the title field.
    if (title.isEmpty()) {
      return new ValidationInfo(UpsourceBundle.message("title.not.specified.error"), myTitleField);
    }
    return null;
  }

  public void setReviewTitle(@NotNull String title) {
    // Caret at 0 keeps the start of a long title visible.
    myTitleField.setText(title.trim());
    myTitleField.setCaretPosition(0);
  }

  public String getReviewTitle() {
    return myTitleField.getText().trim();
  }

  /**
   * Offers only reviewer and watcher; authors can never be added through the dialog.
   */
  private void showAddNewParticipantPopup(DataContext dataContext, RelativePoint relativePoint) {
    DefaultActionGroup group = new DefaultActionGroup();
    for (ReviewParticipantRole role : new ReviewParticipantRole[]{ReviewParticipantRole.REVIEWER, ReviewParticipantRole.WATCHER}) {
      group.add(new AnAction(StringUtil.capitalize(role.toString())) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          askAndAddParticipantToTree(role, relativePoint);
        }
      });
    }
    ListPopup popup=  JBPopupFactory.getInstance().createActionGroupPopup(
      UpsourceBundle.message("add.participant.popup.title"), group, dataContext, JBPopupFactory.ActionSelectionAid.NUMBERING, false);

    popup.show(relativePoint);
  }

  /**
   * Opens the shared user chooser, which supplies a project id and a consumer; the participants
   * popup is built for that project, the connector, the review and the chosen role.
   */
  private void askAndAddParticipantToTree(@NotNull final ReviewParticipantRole role,
                                          @NotNull final RelativePoint relativePoint) {
    UsersUtil.showUsersChooserPopup(
      myProject, relativePoint, myPanel,
      (projectId, popupConsumer) -> {
        popupConsumer.consume(new BaseParticipantsListPopup(myProject, projectId, myClient, myReview, role,
                                                        "Add " + StringUtil.capitalize(role.toString())) {
          @Override
          protected void onUserChosen(@NotNull FullUserInfo fullUserInfo) {
            // The inner popup is closed before the tree changes, so the rebuild happens with the
            // chooser gone.
            getInnerPopup().closeOk(null);
            addNewParticipantToTree(role, fullUserInfo.getName(), fullUserInfo.isOnline(), fullUserInfo.getUserId());
          }
        });
      }
    );
  }

  /**
   * Moving a user between reviewer and watcher is done by first dropping the same id from every
   * other non-author role. The author list is never touched, so an author can also be a reviewer
   * or a watcher.
   */
  private void addNewParticipantToTree(@NotNull ReviewParticipantRole role, @NotNull String name,
                                       @Nullable Boolean isOnline, @NotNull String id) {
    for (Map.Entry<ReviewParticipantRole, List<MyUserData>> entry : myParticipants.entrySet()) {
      ReviewParticipantRole r = entry.getKey();
      if (r != role && r != ReviewParticipantRole.AUTHOR) {
        List<MyUserData> list = entry.getValue();
        list.removeIf(data -> data.myId.equals(id));
      }
    }

    myParticipants.computeIfAbsent(role, k -> new ArrayList<>()).add(
        new MyUserData(id, name, isOnline)
    );

    doUpdateParticipantsTree();
  }

  /**
   * Each incoming list is copied into a new ArrayList, so later adds and removes change only the
   * dialog's own lists, not the caller's map.
   */
  public void setParticipants(@NotNull Map<ReviewParticipantRole, List<FullUserInfo>> participants) {
    myParticipants = new HashMap<>();
    for (Map.Entry<ReviewParticipantRole, List<FullUserInfo>> entry : participants.entrySet()) {
      myParticipants.put(entry.getKey(),
        new ArrayList<>(ContainerUtil.map(entry.getValue(), userInfo -> new MyUserData(userInfo.getUserId(), userInfo.getName(), userInfo.isOnline())))
      );
    }
    doUpdateParticipantsTree();
  }

  /**
   * Rebuilds the whole model and restores the selection by value, because the old node objects are
   * discarded. A selected user is matched by id and a selected role group by role.
   */
  private void doUpdateParticipantsTree() {
    final TreePath selectionPath = myTree.getSelectionModel().getSelectionPath();
    final Object selectedNode = selectionPath != null ? selectionPath.getLastPathComponent() : null;
    final Object selectedUserData = (selectedNode instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode)selectedNode).getUserObject() : null;
    final String selectedId = (selectedUserData instanceof MyUserData) ? ((MyUserData)selectedUserData).myId : null;
    final ReviewParticipantRole selectedRole = (selectedUserData instanceof ReviewParticipantRole) ? (ReviewParticipantRole)selectedUserData : null;

    Object[] newSelectionPath = null;
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    for (ReviewParticipantRole role : ReviewParticipantRole.values()) {
      List<MyUserData> list = myParticipants.get(role);
      // One group is created per enum constant, in declaration order; the author group appears
      // only when it has users, while the other groups always appear.
      if (role != ReviewParticipantRole.AUTHOR || (list != null && !list.isEmpty())) {
        MyRoleNode roleNode = new MyRoleNode(role);
        if (role.equals(selectedRole)) newSelectionPath = new Object[]{root, roleNode};

        if (list != null) {
          // Sorts a copy, so the stored list keeps insertion order.
          list = new ArrayList<>(list);
          // Sorting uses the display text and plain String order, so "Zed" sorts before "ann", and
          // an online suffix can affect the order of equal names.
          list.sort(Comparator.comparing(MyUserData::toString));
          for (MyUserData data : list) {
            DefaultMutableTreeNode userNode = new DefaultMutableTreeNode(data);
            // If an id sits in several roles, for example author and reviewer, the match in the
            // later role wins the selection.
            if (data.myId.equals(selectedId)) newSelectionPath = new Object[]{root, roleNode, userNode};
            roleNode.add(userNode);
          }
        }
        root.add(roleNode);
      }
    }
    myTree.setModel(new DefaultTreeModel(root));
    // Falls back to the first row when the previous selection no longer exists.
    if (myTree.getRowCount() > 0) myTree.setSelectionRow(0);
    if (newSelectionPath != null) {
      myTree.getSelectionModel().setSelectionPath(new TreePath(newSelectionPath));
    }
    TreeUtil.expandAll(myTree);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myTree;
  }

  /**
   * Collects user ids per role from the current tree; roles whose groups are empty get no key. The
   * casts rely on the root, role, user shape built by doUpdateParticipantsTree.
   */
  @NotNull
  public Map<ReviewParticipantRole, Set<String>> getNewParticipants() {
    Map<ReviewParticipantRole, Set<String>> result = new HashMap<>();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)myTree.getModel().getRoot();
    for (int i = 0, n=root.getChildCount(); i < n; ++i) {
      MyRoleNode roleNode = (MyRoleNode)root.getChildAt(i);
      ReviewParticipantRole role = (ReviewParticipantRole)roleNode.getUserObject();
      for (int j=0, m = roleNode.getChildCount(); j < m; ++j) {
        DefaultMutableTreeNode userNode = (DefaultMutableTreeNode)roleNode.getChildAt(j);
        MyUserData userData = (MyUserData) userNode.getUserObject();
        result.computeIfAbsent(role, k -> new HashSet<>()).add(userData.myId);
      }
    }
    return result;
  }

  /**
   * Display value for a user node; equality is identity, which the remove action depends on.
   */
  private static class MyUserData {
    @NotNull
    final String myId;
    @NotNull
    final String myName;
    @Nullable
    final Boolean myIsOnline;

    public MyUserData(@NotNull String id, @NotNull String name, @Nullable Boolean isOnline) {
      myId = id;
      myName = name;
      myIsOnline = isOnline;
    }


    @Override
    public String toString() {
      // A null or false online flag adds no suffix, so only Boolean.TRUE shows "(online)".
      return myName + (myIsOnline != null && myIsOnline ? " (online)" : "");
    }
  }

  /**
   * Role group node whose label counts its current children, so it stays correct after in-place
   * removals.
   */
  private static class MyRoleNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 8896154379244172563L;

    public MyRoleNode(@NotNull ReviewParticipantRole role) {
      super(role);
    }

    @Override
    public String toString() {
      // Capitalizes the role text and appends "s" and the count, e.g. a role text "watcher" with
      // two users gives "Watchers (2)".
      return StringUtil.capitalize(super.toString()) + "s (" + getChildCount() + ")";
    }
  }
}
