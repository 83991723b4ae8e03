/*
 * Builds a login screen that swaps three panels inside one ViewSwitcher: a sign-in form, a
 * scrolling profile of the signed-in session, and a centered spinner. The constructor creates all
 * three but adds none to the switcher, so nothing shows until setUpdating runs. setUpdating fills
 * the panels from the organization held by the AppConfig singleton and from its session, then
 * picks the panel to show. User actions leave through the package-private listener field, which
 * the small click-listener classes read; SubmitClickListener also reads the two text fields.
 * setErrorMessage stores text that reset and setUpdating re-apply.
 */
package meridian.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import meridian.app.StringIds;
import meridian.login.Account;
import meridian.login.Link;
import meridian.model.AppConfig;
import meridian.model.AppTheme;
import meridian.model.ThemeStyle;
import meridian.util.ResourceUtils;
import meridian.view.ActionButton;
import meridian.view.ColorTint;
import meridian.view.LeftAlignedButton;
import meridian.view.LinkButton;
import meridian.view.SingleLineEditText;
import meridian.view.UriImageView;

public final class LoginView extends FrameLayout {
    /**
     * Package-private so the click-listener classes can read it; each of them checks it for null,
     * so with no listener every click is ignored.
     */
    LoginListener listener;
    /**
     * Last text given to setErrorMessage, never null after the first call; reset and setUpdating
     * copy it back into errorView.
     */
    private String errorMessage;
    /**
     * Login panel; built in the constructor and attached to the switcher only by setUpdating.
     */
    private LinearLayout formLayout;
    /**
     * Package-private so SubmitClickListener can read the typed text; it also empties
     * passwordField on each submit.
     */
    SingleLineEditText usernameField;
    SingleLineEditText passwordField;
    private TextView errorView;
    /**
     * Package-private so their click listeners can read link and label; setUpdating sets each link
     * and hides the button when its URL is null.
     */
    LinkButton createAccountLink;
    LinkButton forgotPasswordLink;
    private TextView footerView;
    /**
     * Profile panel holding the name row, the avatar with its details, and the session links.
     */
    private ScrollView scrollView;
    private TextView nameView;
    private UriImageView avatarView;
    private TextView subtitleView;
    private TextView descriptionView;
    private LinearLayout linksContainer;
    /**
     * Spinner panel, chosen while setUpdating is called with true.
     */
    private FrameLayout progressContainer;
    /**
     * Shows one of formLayout, scrollView and progressContainer, holding at most two of them at
     * once, since ViewSwitcher throws on a third child.
     */
    private ViewSwitcher switcher;

    public LoginView(Context context) {
        super(context);
        // Every layout params object and the dp conversion below come from this helper.
        LayoutHelper helper = new LayoutHelper(context);
        AppTheme config = AppConfig.getInstance().theme;
        // The dark inner style flips the colors and shadows of the title and the error text.
        boolean isDarkTheme = config.innerStyle == ThemeStyle.DARK;
        this.formLayout = new LinearLayout(context);
        this.formLayout.setOrientation(LinearLayout.VERTICAL);
        this.formLayout.setLayoutParams(helper.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
        TextView titleView = new TextView(context);
        titleView.setTextSize(18.0F);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // On dark themes the title is white over a black shadow; otherwise it takes the theme's
        // secondary color over a white shadow.
        if (isDarkTheme) {
            titleView.setTextColor(Color.WHITE);
            titleView.setShadowLayer(0.5F, 0.0F, 1.5F, Color.BLACK);
        }
        else {
            titleView.setTextColor(config.secondaryColor);
            titleView.setShadowLayer(0.5F, 0.0F, 1.5F, Color.WHITE);
        }
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F);
        helper.withMargins(titleParams, 10, 10, 10, 10);
        titleView.setLayoutParams(titleParams);
        titleView.setText(context.getString(StringIds.mr_sign_in));
        // The username hint starts empty; setUpdating later sets it from the organization's label
        // or a default string.
        this.usernameField = new SingleLineEditText(context, "");
        this.usernameField.setLayoutParams(helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F), 10, 10, 10, 0));
        // The password field gets its hint now and keeps it, unlike the username field.
        this.passwordField = new SingleLineEditText(context, context.getString(StringIds.mr_user_login_password));
        this.passwordField.setLayoutParams(helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F), 10, 0, 10, 10));
        // The password variation masks the characters as they are typed.
        this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // One FocusListener instance serves both text fields.
        FocusListener focusListener = new FocusListener(this);
        this.usernameField.setOnFocusChangeListener(focusListener);
        this.passwordField.setOnFocusChangeListener(focusListener);
        this.errorView = new TextView(context);
        this.errorView.setTextSize(15.0F);
        this.errorView.setTextColor(Color.RED);
        // The error shadow is the reverse of the title's: white on dark themes, black otherwise.
        if (isDarkTheme) {
            this.errorView.setShadowLayer(0.5F, 0.0F, 1.5F, Color.WHITE);
        }
        else {
            this.errorView.setShadowLayer(0.5F, 0.0F, 1.5F, Color.BLACK);
        }
        this.errorView.setLayoutParams(helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F), 30, 10, 30, 10));
        this.errorView.setGravity(Gravity.CENTER);
        // The submit button hands both fields to the listener through SubmitClickListener.
        Button submitButton = new ActionButton(context, StringIds.mr_submit_login);
        submitButton.setLayoutParams(helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), 58.0F, 0.0F), 30, 20, 30, 20));
        submitButton.setOnClickListener(new SubmitClickListener(this));
        // Row for the two link buttons; each has weight 1.0, so they share spare width equally,
        // and when setUpdating hides one with GONE the other takes the whole row.
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F));
        this.createAccountLink = new LinkButton(context, StringIds.mr_create_account);
        this.createAccountLink.setLayoutParams(helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 1.0F));
        this.createAccountLink.setOnClickListener(new CreateAccountClickListener(this));
        buttonLayout.addView(this.createAccountLink);
        this.forgotPasswordLink = new LinkButton(context, StringIds.mr_forgot_pass);
        this.forgotPasswordLink.setLayoutParams(helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 1.0F));
        this.forgotPasswordLink.setOnClickListener(new ForgotPasswordClickListener(this));
        buttonLayout.addView(this.forgotPasswordLink);
        // Footer shows the organization's login text, filled in by setUpdating.
        this.footerView = new TextView(context);
        this.footerView.setTextSize(15.0F);
        this.footerView.setTextColor(Color.BLACK);
        this.footerView.setGravity(Gravity.CENTER);
        // Weight 1.0 lets the footer take the leftover height at the bottom of the form.
        this.footerView.setLayoutParams(helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 1.0F), 10, 10, 10, 10));
        // Form order from top to bottom: title, username, password, submit, error, link row,
        // footer.
        this.formLayout.addView(titleView);
        this.formLayout.addView(this.usernameField);
        this.formLayout.addView(this.passwordField);
        this.formLayout.addView(submitButton);
        this.formLayout.addView(this.errorView);
        this.formLayout.addView(buttonLayout);
        this.formLayout.addView(this.footerView);
        // Profile panel: a scroll view around a vertical stack of name row, profile block and
        // links list.
        this.scrollView = new ScrollView(context);
        this.scrollView.setLayoutParams(helper.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Name row: the ribbon-styled name sits on the right, the logout button on the left, both
        // centered vertically.
        RelativeLayout nameLayout = new RelativeLayout(context);
        nameLayout.setLayoutParams(
                helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F), 10, 10, 0, 0));
        this.nameView = new TextView(context);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable; both
        // get the same ribbon tinted with the theme's primary color.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            this.nameView.setBackground(ColorTint.tintDrawable(ResourceUtils
                    .loadDrawable(context, "ribbon"), AppConfig.getInstance().theme.primaryColor));
        }
        else {
            this.nameView.setBackgroundDrawable(ColorTint.tintDrawable(ResourceUtils
                    .loadDrawable(context, "ribbon"), AppConfig.getInstance().theme.primaryColor));
        }
        // The minimum size keeps the ribbon from collapsing around a short name.
        this.nameView.setMinWidth(helper.dpToPx(50));
        this.nameView.setMinHeight(helper.dpToPx(25));
        RelativeLayout.LayoutParams nameParams = helper.relativeParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());
        nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.nameView.setLayoutParams(nameParams);
        Button logout = new Button(context);
        logout.setText(context.getString(StringIds.mr_logout_text));
        RelativeLayout.LayoutParams layout = helper.relativeParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());
        layout.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        logout.setLayoutParams(layout);
        // A logout click reaches the listener as onLogout.
        logout.setOnClickListener(new LogoutClickListener(this));
        nameLayout.addView(this.nameView);
        nameLayout.addView(logout);
        RelativeLayout profileLayout = new RelativeLayout(context);
        profileLayout.setLayoutParams(helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F),
                10, 10, 10, 10));
        // Profile block: avatar on the left, subtitle and description to its right.
        this.avatarView = new UriImageView(context);
        this.avatarView.setImageDrawable(ResourceUtils.loadDrawable(context, "default_user_image"));
        // A generated id is needed so infoLayout can be placed RIGHT_OF the avatar.
        this.avatarView.setId(LayoutHelper.generateViewId());
        this.avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The avatar is a fixed 93 by 93 square pinned to the top left of the profile block.
        RelativeLayout.LayoutParams avatarLayout = helper.relativeParams(93.0F, 93.0F);
        avatarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        avatarLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.avatarView.setLayoutParams(avatarLayout);
        profileLayout.addView(this.avatarView);
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // setShowDividers exists only from API 11, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            infoLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        RelativeLayout.LayoutParams infoLayout2 = helper.withRelativeMargins(
                helper.relativeParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue()), 10, 0, 0);
        infoLayout2.addRule(RelativeLayout.CENTER_VERTICAL);
        infoLayout2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // ALIGN_PARENT_RIGHT together with RIGHT_OF the avatar stretches the text column across
        // the space right of the image.
        infoLayout2.addRule(RelativeLayout.RIGHT_OF, this.avatarView.getId());
        infoLayout.setLayoutParams(infoLayout2);
        this.subtitleView = new TextView(context);
        // Subtitle text sits at the bottom of its half and description text at the top of its
        // half, so the two meet near the middle of the column.
        this.subtitleView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        this.subtitleView.setTextColor(Color.BLACK);
        this.subtitleView.setLayoutParams(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 1.0F));
        infoLayout.addView(this.subtitleView);
        this.descriptionView = new TextView(context);
        this.descriptionView.setGravity(Gravity.TOP | Gravity.LEFT);
        this.descriptionView.setTextColor(Color.BLACK);
        this.descriptionView.setLayoutParams(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 1.0F));
        infoLayout.addView(this.descriptionView);
        profileLayout.addView(infoLayout);
        // Filled by setUpdating with one button per session link and emptied by clearDetails.
        this.linksContainer = new LinearLayout(context);
        this.linksContainer.setOrientation(LinearLayout.VERTICAL);
        this.linksContainer.setLayoutParams(helper.withMargins(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 1.0F), 10, 10, 10, 10));
        contentLayout.addView(nameLayout);
        contentLayout.addView(profileLayout);
        contentLayout.addView(this.linksContainer);
        this.scrollView.addView(contentLayout);
        // Spinner panel: a full-size frame with an indeterminate progress bar centered in it.
        this.progressContainer = new FrameLayout(context);
        FrameLayout.LayoutParams progressParams = helper.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue());
        progressParams.gravity = Gravity.CENTER;
        this.progressContainer.setLayoutParams(progressParams);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams progressBarParams = helper.frameParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());
        progressBarParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarParams);
        this.progressContainer.addView(progressBar);
        // Starts with no children; setUpdating adds panels on demand.
        this.switcher = new ViewSwitcher(context);
        // White is the fallback; when AppConfig has an instance, the theme's page texture replaces
        // it, through setBackgroundDrawable below API 16 and setBackground from 16 up.
        this.switcher.setBackgroundColor(Color.WHITE);
        if (AppConfig.getInstance() != null) {
            if(Build.VERSION.SDK_INT < 16) {
                this.switcher.setBackgroundDrawable(AppConfig.getInstance().theme
                    .getPageTexture());
            }
            else {
                this.switcher.setBackground(AppConfig.getInstance().theme
                        .getPageTexture());
            }
        }
        this.switcher.setLayoutParams(helper.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
        // Only the switcher is added to this frame; the panels live inside it.
        addView(this.switcher);
    }

    /**
     * Blanks the profile panel: the name is emptied and made INVISIBLE so its row keeps its
     * height, the avatar is left with no image at all rather than the default picture, and the
     * link buttons are removed. The null checks let it run on any field state.
     */
    private void clearDetails() {
        if (this.nameView != null) {
            this.nameView.setText("");
            this.nameView.setVisibility(View.INVISIBLE);
        }
        if (this.avatarView != null) {
            this.avatarView.setImageDrawable(null);
        }
        if (this.subtitleView != null) {
            this.subtitleView.setText("");
        }
        if (this.descriptionView != null) {
            this.descriptionView.setText("");
        }
        if (this.linksContainer != null) {
            this.linksContainer.removeAllViews();
        }
    }

    /**
     * Returns the organization from the AppConfig singleton, or null when there is no instance or
     * no organization; setUpdating calls it again at each use instead of keeping the result.
     */
    private Account getOrganization() {
        return (AppConfig.getInstance() != null) && (AppConfig.getInstance().organization != null) ? AppConfig.getInstance().organization
                : null;
    }

    /**
     * Clears the profile and shows the stored error message again; setUpdating calls it when there
     * is no organization.
     */
    public final void reset() {
        clearDetails();
        if (this.errorView != null) {
            this.errorView.setText(this.errorMessage);
        }
    }

    /**
     * Stores the message with null turned into an empty string, so later reset and setUpdating
     * calls show the same text.
     */
    public final void setErrorMessage(String message) {
        this.errorMessage = (message == null ? "" : message);
        if (this.errorView != null) {
            this.errorView.setText(this.errorMessage);
        }
    }

    /**
     * Passing null makes every click a no-op.
     */
    public final void setListener(LoginListener loginListener) {
        this.listener = loginListener;
    }

    /**
     * Hides the soft keyboard, refreshes both panels from the current organization and then shows
     * one of the three; with no organization it only clears the profile and leaves the switcher as
     * it was.
     */
    public final void setUpdating(boolean isUpdating) {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                this.switcher.getWindowToken(), 0);
        // No organization: the profile is cleared, and the check at the end skips the panel switch
        // too.
        if (getOrganization() == null) {
            reset();
        }
        else {
            // The profile is filled only when getSession returns a session; the fields below are
            // then read from the organization's session field.
            if (getOrganization().getSession(getContext()) != null) {
                if (this.nameView != null) {
                    // A null or empty name hides the ribbon with INVISIBLE, keeping the row's
                    // layout.
                    if ((getOrganization().session.name != null)
                            && (getOrganization().session.name.length() > 0)) {
                        this.nameView.setText(getOrganization().session.name);
                        this.nameView.setVisibility(View.VISIBLE);
                    }
                    else {
                        this.nameView.setText("");
                        this.nameView.setVisibility(View.INVISIBLE);
                    }
                }
                if (this.avatarView != null) {
                    // Without an image URI the default user picture is shown, unlike clearDetails,
                    // which leaves the avatar empty.
                    if (getOrganization().session.image != null) {
                        this.avatarView.setImageURI(getOrganization().session.image);
                    }
                    else {
                        this.avatarView.setImageDrawable(ResourceUtils.loadDrawable(getContext(), "default_user_image"));
                    }
                }
                if (this.subtitleView != null) {
                    // A missing badge or info blanks its text view, so text from an earlier
                    // session never lingers.
                    if (getOrganization().session.badge != null) {
                        this.subtitleView.setText(getOrganization().session.badge);
                    }
                    else {
                        this.subtitleView.setText("");
                    }
                }
                if (this.descriptionView != null) {
                    if (getOrganization().session.info != null) {
                        this.descriptionView.setText(getOrganization().session.info);
                    }
                    else {
                        this.descriptionView.setText("");
                    }
                }
                if (this.linksContainer != null) {
                    // Old buttons are removed first so repeated calls do not stack duplicates.
                    this.linksContainer.removeAllViews();
                    if ((getOrganization().session.links != null) && (getOrganization().session.links.size() > 0)) {
                        int i = getOrganization().session.links.size();
                        LayoutHelper helper = new LayoutHelper(getContext());
                        for (int j = 0; j < i; j++) {
                            // The list is untyped, hence the cast; each link gets a full-width
                            // LeftAlignedButton that reports that link through
                            // OrganizationItemClickListener, so two links give two buttons in list
                            // order.
                            Link link = (Link) getOrganization().session.links.get(j);
                            LeftAlignedButton leftAlignedButton = new LeftAlignedButton(getContext(), link.title);
                            leftAlignedButton.setLayoutParams(helper.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0.0F));
                            leftAlignedButton.setOnClickListener(new OrganizationItemClickListener(this, link));
                            linksContainer.addView(leftAlignedButton);
                        }
                    }
                }
            }
            else {
                // No session: the profile is blanked, but the form below is still refreshed.
                clearDetails();
            }
            // The form is refreshed whether or not a session exists.
            if (this.usernameField != null) {
                // An empty label counts as missing and falls back to the default login-name
                // string.
                if ((getOrganization().loginNameLabel != null) && (getOrganization().loginNameLabel.length() > 0)) {
                    this.usernameField.setHint(getOrganization().loginNameLabel);
                }
                else {
                    this.usernameField.setHint(getContext().getString(StringIds.mr_user_login_name));
                }
            }
            if (this.errorView != null) {
                this.errorView.setText(this.errorMessage);
            }
            if (this.createAccountLink != null) {
                // The link is set even when null, so the click listener never reads a stale URL; a
                // null URL also hides the button with GONE.
                this.createAccountLink.setLink(getOrganization().createAccountUrl);
                this.createAccountLink.setVisibility(getOrganization().createAccountUrl != null ? View.VISIBLE : View.GONE);
            }
            if (this.forgotPasswordLink != null) {
                this.forgotPasswordLink.setLink(getOrganization().forgotPasswordUrl);
                this.forgotPasswordLink
                        .setVisibility(getOrganization().forgotPasswordUrl != null ? View.VISIBLE : View.GONE);
            }
            if (this.footerView != null) {
                // Empty login text falls back to the default sign-in text.
                if ((getOrganization().loginText != null) && (getOrganization().loginText.length() > 0)) {
                    this.footerView.setText(getOrganization().loginText);
                }
                else {
                    this.footerView.setText(getContext().getString(StringIds.mr_sign_in_text));
                }
            }
        }
        // Example: isUpdating false with a session whose isAccessValid is true picks scrollView;
        // the same session with access not valid picks formLayout; isUpdating true picks
        // progressContainer whatever the session holds.
        if (getOrganization() != null) {
            // Progress while updating, the profile once signed in, otherwise the login form
            View showView = isUpdating ? this.progressContainer : (this.getOrganization().session == null) ||
                                                                (!this.getOrganization().session.isAccessValid()) ? this.formLayout : this.scrollView;
            // Already a child: flip to it without adding or removing anything.
            if (this.switcher.indexOfChild(showView) != -1) {
                this.switcher.setDisplayedChild(this.switcher.indexOfChild(showView));
            }
            else if (this.switcher.getChildCount() < 2) {
                this.switcher.addView(showView);
                this.switcher.setDisplayedChild(this.switcher.indexOfChild(showView));
            }
            else {
                // The switcher holds at most two children; drop the one that is not the progress view
                this.switcher.removeViewAt(this.switcher.indexOfChild(this.progressContainer) > 0 ? 0 : 1);
                // After the removal above: with children [progress, form] and scrollView wanted,
                // progress sits at index 0, so form at index 1 goes, leaving [progress, scroll];
                // with [form, scroll] and progress wanted the index is -1, so scroll goes, leaving
                // [form, progress]. A removed panel keeps its field and can be added back later.
                this.switcher.addView(showView);
                this.switcher.setDisplayedChild(this.switcher.indexOfChild(showView));
            }
        }
    }
}
