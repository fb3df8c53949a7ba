package pl.raldavel.samequizy;

/**
 * Tabbed comments screen that CommentActivity recognises when it is popped; nothing opens it.
 */
public class CommentTabsFragment extends BaseFragment {
}
