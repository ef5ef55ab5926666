/*
 * Builds the identity form inside the content layout: a status badge, name and domain inputs, a
 * save button, a card with well-known-file instructions and, when a device id is known, a device
 * card. buildForm rebuilds everything from scratch. buildBadge and buildWellKnown redraw only
 * their own containers, so they can be called again after identity or deviceId change. identity is
 * read for the keys name, domain and verified, and deviceId gates both the well-known card and the
 * device card. buildForm must run first, since it creates the two containers the other methods
 * fill.
 */
package app.proof;

import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

/**
 * Generates the domain entries and outputs
 */
public final class DomainPanel {
    public final MainActivity activity;
    public final ViewFactory views;
    /**
     * Identity record read for name, domain and verified; null means nothing is set, which shows
     * the not-set badge and empty inputs.
     */
    public JsonObject identity;
    /**
     * When null, neither the well-known card nor the device section is drawn.
     */
    public String deviceId;
    /**
     * Parent layout that buildForm clears and refills; the constructor does not set it, so it must
     * be assigned before buildForm runs.
     */
    public LinearLayout content;
    public EditText nameInput;
    public EditText domainInput;
    public LinearLayout badgeContainer;
    public LinearLayout wellKnownContainer;

    public DomainPanel(MainActivity activity) {
        this.activity = activity;
        this.views = activity.ui;
    }

    public void buildForm() {
        // Text typed into the previous inputs is captured before the views are dropped and put
        // back after the rebuild, so unsaved edits survive a redraw; on the first build both are
        // null and the identity values stay.
        final String pendingName = nameInput != null ? nameInput.getText().toString() : null;
        final String pendingDomain = domainInput != null ? domainInput.getText().toString() : null;
        content.removeAllViews();

        content.addView(views.fileIconBadge(Icon.USER, 0xFFFF473E, 0x26FF473E, 52));

        final TextView title = views.createText(activity.getString(R.string.id_head), 22f, 0xFFF5F6F8, ViewFactory.boldTypeface);
        title.setLetterSpacing(-0.01f);
        title.setPadding(0, views.dp(14), 0, 0);
        content.addView(title);

        final TextView intro = views.bodyText(activity.getString(R.string.id_body));
        intro.setPadding(0, views.dp(8), 0, views.dp(6));
        content.addView(intro);

        badgeContainer = views.verticalLayout();
        // The badge container is created and attached before buildBadge fills it, because
        // buildBadge uses it without a null check.
        ViewUtils.addFullWidth(views, 10f, ViewGroup.LayoutParams.WRAP_CONTENT, content, badgeContainer);
        buildBadge();

        content.addView(activity.buildSectionHeader(activity.getString(R.string.id_name), null,null));

        nameInput = activity.createInput(identity != null ? identity.getString("name") : "", activity.getString(R.string.id_name_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Names longer than 60 characters are cut off as they are typed.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        content.addView(nameInput, ViewFactory.fullWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        content.addView(activity.buildSectionHeader(activity.getString(R.string.id_domain), null, null));

        domainInput = activity.createInput(identity != null ? identity.getString("domain") : "", "firma.ch",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        content.addView(domainInput, ViewFactory.fullWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        final TextView domainHint = views.secondaryText(activity.getString(R.string.id_domain_hint));
        domainHint.setPadding(views.dp(4), views.dp(6), views.dp(4), 0);
        content.addView(domainHint);

        if (pendingName != null) nameInput.setText(pendingName);
        if (pendingDomain != null) domainInput.setText(pendingDomain);

        // Save button; IdentityClickListener receives this panel and action code 0.
        content.addView(views.actionRow(activity.getString(R.string.id_save), Icon.CHECK, 0, new IdentityClickListener(this, 0)),
                ViewFactory.fullWidthParams(views.dp(54), views.dp(16)));

        wellKnownContainer = views.verticalLayout();
        // The container is attached before buildWellKnown runs, which would otherwise return early
        // on a null container.
        ViewUtils.addFullWidth(views, 8f, ViewGroup.LayoutParams.WRAP_CONTENT, content, wellKnownContainer);
        buildWellKnown();

        if (deviceId != null) {
            content.addView(activity.buildSectionHeader(activity.getString(R.string.d_device), null, null));
            final LinearLayout card = views.card();
            card.setPadding(views.dp(16), views.dp(6), views.dp(16), views.dp(6));
            card.addView(activity.buildField(activity.getString(R.string.id_device_id), deviceId, true,null));
            content.addView(card);
        }
    }

    public void buildWellKnown() {
        // Returns quietly when buildForm has not yet created the container.
        if (wellKnownContainer == null) return;
        wellKnownContainer.removeAllViews();
        // The card stays empty unless a domain is stored and a device id is known; the stored
        // domain is used, not the text currently in the input.
        if (identity == null || identity.getStringOrNull("domain") == null || deviceId == null) return;
        final String domain = identity.getString("domain"), line = "hcproof-device=" + deviceId;
        final LinearLayout card = views.card();
        card.addView(views.captionText(activity.getString(R.string.id_wk_title)));
        final TextView body = views.bodyText(activity.getString(R.string.id_wk_body, "https://" + domain + "/.well-known/hcproof.txt"));
        body.setTextSize(14f);
        body.setPadding(0, views.dp(6), 0, views.dp(10));
        body.setTextIsSelectable(true);
        card.addView(body);
        final TextView lineView = views.monoText(line);
        lineView.setPadding(views.dp(12), views.dp(12), views.dp(12), views.dp(12));
        lineView.setBackground(ViewFactory.roundedBackground(0xFF252A35, views.dp(12)));
        card.addView(lineView);
        final LinearLayout actions = views.horizontalLayout();
        // The copy button hands this exact line to ActionClickListener with code 0, and the check
        // button uses IdentityClickListener code 1; each takes half of the row.
        actions.addView(views.actionRow(activity.getString(R.string.copy), Icon.COPY, 1, new ActionClickListener(this, line, 0)),
                views.weightedParamsWithMargin(50, 0));
        actions.addView(views.actionRow(activity.getString(R.string.id_check), Icon.REFRESH, 0, new IdentityClickListener(this, 1)),
                views.weightedParamsWithMargin(50, 10));
        ViewUtils.addFullWidth(views, 12f, ViewGroup.LayoutParams.WRAP_CONTENT, card, actions);
        wellKnownContainer.addView(card);
    }

    public void buildBadge() {
        badgeContainer.removeAllViews();
        // Cases are tested in order: no name, then verified with a domain, then a domain still
        // pending, then a name alone; verified without a domain falls through to the name-only
        // card.
        if (identity == null || identity.getStringOrNull("name") == null) {
            badgeContainer.addView(activity.buildStatusCard(Icon.USER, activity.getString(R.string.id_not_set),
                    activity.getString(R.string.id_not_set_b), 0xFFBBBFC9, 0xFF1C2029, false));
        } else if (identity.getBoolean("verified") && identity.getStringOrNull("domain") != null) {
            badgeContainer.addView(activity.buildStatusCard(Icon.BADGE, activity.getString(R.string.id_verified_t, identity.getString("domain")),
                    activity.getString(R.string.id_verified_b, identity.getString("name")), 0xFF3DD68C, 0x1F3DD68C, false));
        } else if (identity.getStringOrNull("domain") != null) {
            badgeContainer.addView(activity.buildStatusCard(Icon.CLOCK, activity.getString(R.string.id_pending_t),
                    activity.getString(R.string.id_pending_b, identity.getString("domain")), 0xFFF6B94A, 0x1FF6B94A, false));
        } else {
            badgeContainer.addView(activity.buildStatusCard(Icon.USER, identity.getString("name"),
                    activity.getString(R.string.signer_self), 0xFF62AEFF, 0x1F62AEFF, false));
        }
    }
}
