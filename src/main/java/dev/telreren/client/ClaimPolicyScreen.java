/*
 * Edits a claim's rules and rights, or the server-wide settings when no area is given, as pages of
 * toggle rows that mirror the last policy snapshot sent by the server. init builds the widgets and
 * calls request(), which sends a GET or ADMIN_GET action; apply installs each matching snapshot,
 * repairs the selected subject, category and page, and redraws from that state. Every frame
 * renderScaled recomputes keys(), records the key drawn in each row in displayedKeys, and sets
 * which buttons are visible and enabled. Clicks go through change() or the action buttons into
 * send(), which allows one request in flight: the waiting flag is cleared by the matching reply or
 * by the timeout in tick. A read-only server view, and a single-player mode that polls that
 * player's role, reuse the same state.
 */
package dev.telreren.client;

import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimSharingPayload;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Client policy editor backed by the server policy snapshot. */
public final class ClaimPolicyScreen extends ScaledClaimScreen {
    /** Editor pages. */
    enum Tab {
        RULES,
        RIGHTS,
        GROUPS,
        PEOPLE
    }

    /**
     * Order of the tab buttons. PEOPLE is absent, so it is reached only through the player
     * constructor; admin and server views show just the first two entries, RIGHTS and RULES.
     */
    static final List<Tab> TABS = List.of(
            Tab.RIGHTS, Tab.RULES, Tab.GROUPS);
    /**
     * Sidebar order of categories, each labelled with the "category.<value>" key; refreshFilters
     * falls back to the first entry in this order that has keys.
     */
    private static final String[] CATEGORIES = {
            "building", "use", "animals", "environment", "access", "technology", "addons"};
    /**
     * Rows per page; a list position maps to page index / PAGE_SIZE and slot index % PAGE_SIZE.
     */
    private static final int PAGE_SIZE = 6;
    private final Screen parent;
    private final ClaimAreaSnapshotPayload.Area area;
    /**
     * Set when the screen is opened without an area; requests then use the ADMIN actions with
     * empty dimension, zero coordinates and an empty id.
     */
    private final boolean admin;
    /**
     * Read-only view of settings the server does not leave to owners; send drops every action
     * except GET.
     */
    private final boolean serverView;
    private Tab tab = Tab.RULES;
    private String category = "animals";
    private String subject = "visitor";
    private boolean memberships;
    /**
     * True from send until a reply with the same request id arrives or 100 ticks pass; while set,
     * send refuses new requests.
     */
    private boolean waiting;
    /**
     * Id of the last user request; apply ignores snapshots carrying any other id unless they
     * answer the background policy request.
     */
    private int requestId;
    /**
     * Counts ticks for two jobs: the reply timeout while waiting, and the pvp countdown poll while
     * not waiting. send resets it to zero.
     */
    private int ticks;
    private int page;
    /**
     * Slot on the current page whose description fills the help area below the rows.
     */
    private int explained;
    private ClaimPolicySnapshotPayload snapshot;
    private Component status = Component.empty();
    private EditBox name;
    private EditBox search;
    private String query = "";
    /**
     * Key lists per category, valid only while the tab, snapshot, query and addon map are the ones
     * stored in the cached fields below; those are compared by identity.
     */
    private final Map<String, List<String>> filterCache = new HashMap<>();
    private Tab cachedTab;
    private String cachedQuery;
    private ClaimPolicySnapshotPayload cachedSnapshot;
    private Map<String, ClaimAddonSetting> cachedAddons;
    private final Button[] rows = new Button[PAGE_SIZE];
    /**
     * Keys drawn in each row on the last frame; clicks and hover explanations check them against
     * the current list so a row whose content shifted after drawing is ignored.
     */
    private final String[] displayedKeys = new String[PAGE_SIZE];
    private final Button[] categories = new Button[CATEGORIES.length];
    /**
     * Last user request sent; apply reads its action and value to select a newly created group or
     * person, or a player just added to a group.
     */
    private ClaimPolicyActionPayload pendingRequest;
    private Button scope;
    private Button scopePrevious;
    private Button scopeNext;
    private Button previous;
    private Button next;
    private Button add;
    private Button rename;
    private Button remove;
    private Button membership;
    private Button allResults;
    private Button clearSearch;
    private Button clearOverride;
    private Button reset;
    /**
     * Subject armed for deletion by a first click on remove; a second click on the same subject
     * sends the delete.
     */
    private String deleteCandidate;
    /**
     * The single name box serves both the group-name field and the member-name field, so each
     * keeps its own draft while the other is shown.
     */
    private String groupNameDraft = "";
    private String memberNameDraft = "";
    /**
     * UUID string of the player this screen was opened for; when set, the tab stays on PEOPLE and
     * the subject is pinned to this id.
     */
    private String focusedPerson;
    private ClaimRole focusedRole;
    /**
     * Outstanding online-status lookup for the focused player; kept until answered so a retry
     * resends the same request id.
     */
    private ClaimSharingPayload focusLookup;
    private int focusTicks;
    /**
     * Unchanged lookup replies since the last policy refresh; on the fourth, the policy is fetched
     * again anyway.
     */
    private int unchangedFocusChecks;
    /**
     * Background GET issued by applyFocus; a reply with its id is applied without replacing the
     * status line, and any user request discards it.
     */
    private ClaimPolicyActionPayload focusPolicyRequest;
    private String focusedName;
    private String selectedMember = "";
    private Button serverOverview;
    /**
     * Rules and addon map last used to decide the server-overview button's visibility, compared by
     * identity so the scan reruns only when either object changes.
     */
    private ClaimServerRules overviewRules;
    private Map<String, ClaimAddonSetting> overviewAddons;

    /** Opens the policy editor on the rules tab. */
    public ClaimPolicyScreen(Screen parent, ClaimAreaSnapshotPayload.Area area) {
        // Opens the owner or admin editor on the rules tab, not in server view.
        this(parent, area, Tab.RULES);
    }

    /** Opens the policy editor on an explicitly requested page. */
    ClaimPolicyScreen(Screen parent, ClaimAreaSnapshotPayload.Area area, Tab initialTab) {
        // Delegates with serverView false; only the server-overview button creates a server view.
        this(parent, area, initialTab, false);
    }

    /**
     * A null area selects admin mode and the "server_title" title selects the read-only server
     * view; the canvas is 800 by 560.
     */
    private ClaimPolicyScreen(Screen parent, ClaimAreaSnapshotPayload.Area area, Tab initialTab, boolean serverView) {
        super(Component.translatable(serverView ? "better_claim.policy.server_title" : "better_claim.policy.title"), 800, 560);
        this.parent = parent;
        this.area = area;
        admin = area == null;
        this.serverView = serverView;
        // Runs before init, so layoutActions returns early because no widgets exist yet.
        selectTab(initialTab);
    }

    /**
     * Opens the PEOPLE tab pinned to one player; the subject is set after selectTab, which had
     * cleared it, and role and name seed the scope label until the first lookup reply.
     */
    ClaimPolicyScreen(Screen parent, ClaimAreaSnapshotPayload.Area area, ClaimSharingPayload.Player player) {
        this(parent, area, Tab.PEOPLE);
        focusedPerson = subject = player.id().toString();
        focusedRole = player.role();
        focusedName = player.name();
    }

    /**
     * Switching tabs drops membership mode, paging, the explained row and any armed deletion.
     */
    private void selectTab(Tab value) {
        tab = value;
        memberships = false;
        explained = 0;
        page = 0;
        deleteCandidate = null;
        // The RIGHTS tab starts on the visitor role; other tabs start empty until normalizeSubject
        // picks the first available subject.
        subject = value == Tab.RIGHTS ? "visitor" : "";
        // refreshFilters may still replace this default when the chosen category has no keys for
        // the current tab.
        category = value == Tab.RULES ? "animals" : "building";
        normalizeSubject();
        refreshFilters();
        layoutActions();
    }

    /**
     * Prefixes keys with "better_claim.policy." so callers pass only the tail, e.g. "remove".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("better_claim.policy." + key, args);
    }

    /**
     * The right card starts at x 236 and its width leaves a 26-unit right margin on the canvas.
     */
    private int rightX() { return 236; }
    private int rightWidth() { return canvasWidth() - rightX() - 26; }

    @Override
    protected void init() {
        // init runs again when the screen is re-initialised and rebuilds every widget, so cached
        // key lists are dropped and recomputed on the next query.
        filterCache.clear();
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.settings.back"),
                button -> onClose(), canvasWidth() - 122, 29, 84, 24, () -> false));
        // A focused player gets only the PEOPLE tab, admin and server views get RIGHTS and RULES,
        // and owners get all three TABS.
        List<Tab> tabs = focusedPerson != null ? List.of(Tab.PEOPLE)
                : admin || serverView ? TABS.subList(0, 2) : TABS;
        // Tabs share the row minus 26-unit margins and 8-unit gaps; on an 800-wide canvas with
        // three tabs each is (800 - 52 - 16) / 3 = 244 wide.
        int tabWidth = (canvasWidth() - 52 - (tabs.size() - 1) * 8) / tabs.size();
        for (int i = 0; i < tabs.size(); i++) {
            Tab value = tabs.get(i);
            addRenderableWidget(ClaimUi.mapButton(tr(value.name().toLowerCase(Locale.ROOT)), button -> {
                // In single-player mode the PEOPLE button stays highlighted but ignores clicks.
                if (focusedPerson == null) selectTab(value);
            }, 26 + i * (tabWidth + 8), 76, tabWidth, 26, () -> tab == value));
        }
        // The server-overview button exists only in the owner's area editor.
        if (!admin && !serverView) {
            serverOverview = addRenderableWidget(ClaimUi.mapButton(tr("server_overview"),
                    button -> {
                        // Opens a nested read-only copy on the rules tab with this screen as its
                        // parent, so closing it returns here.
                        if (serverOverview.visible) minecraft.gui.setScreen(new ClaimPolicyScreen(
                                this, area, Tab.RULES, true));
                    }, canvasWidth() - 304, 29, 174, 24, () -> false));
            // Clearing the remembered inputs makes the next updateServerOverview recompute
            // visibility for the freshly created button.
            overviewRules = null;
            overviewAddons = null;
            serverOverview.active = serverOverview.visible = false;
        }
        // An empty category makes keys() concatenate all categories; the button appears only while
        // a search is typed.
        allResults = addRenderableWidget(ClaimUi.mapButton(tr("all_results"),
                button -> {
                    category = "";
                    explained = 0;
                    page = 0;
                }, 38, 154, 174, 26, () -> category.isEmpty()));
        // Category buttons start at y 154 spaced 33 apart; updateCategories later hides empty ones
        // and repacks the rest.
        for (int i = 0; i < CATEGORIES.length; i++) {
            String value = CATEGORIES[i];
            categories[i] = addRenderableWidget(ClaimUi.mapButton(tr("category." + value),
                    button -> {
                        category = value;
                        explained = 0;
                        page = 0;
                        memberships = false;
                    }, 38, 154 + i * 33, 174, 26, () -> category.equals(value) && !memberships));
        }
        // Both arrows and the scope label cycle through subjects(); the label moves forward like
        // the right arrow.
        scopePrevious = addRenderableWidget(ClaimUi.mapButton(Component.literal("‹"),
                button -> cycleSubject(-1), rightX() + 12, 124, 26, 26, () -> false));
        scope = addRenderableWidget(ClaimUi.mapButton(Component.empty(),
                button -> cycleSubject(1), rightX() + 44, 124, rightWidth() - 88, 26, () -> false));
        scopeNext = addRenderableWidget(ClaimUi.mapButton(Component.literal("›"),
                button -> cycleSubject(1), canvasWidth() - 64, 124, 26, 26, () -> false));
        search = addRenderableWidget(new EditBox(font, rightX() + 20, 166, rightWidth() - 74, 14, tr("search")));
        search.setBordered(false);
        search.setTextColor(ClaimUi.TEXT);
        search.setMaxLength(80);
        search.setHint(tr("search"));
        search.setValue(query);
        // Typing a query clears the category so results span every category, while a blank query
        // keeps the current one; paging restarts and filters refresh.
        search.setResponder(text -> {
            query = text;
            category = text.isBlank() ? category : "";
            explained = 0;
            page = 0;
            refreshFilters();
        });
        // Setting an empty value fires the responder above, which resets the query and refreshes
        // filters.
        clearSearch = addRenderableWidget(ClaimUi.mapButton(Component.literal("×"),
                button -> { search.setValue(""); setFocused(search); }, canvasWidth() - 64, 158, 26, 26, () -> false));
        // Rows are fixed buttons that read their text from the keys of the current page on each
        // frame.
        for (int i = 0; i < PAGE_SIZE; i++) {
            final int row = i;
            rows[i] = addRenderableWidget(ClaimUi.mapButton(Component.empty(),
                    button -> change(row), rightX() + 12, 194 + i * 34, rightWidth() - 24, 28,
                    () -> highlighted(row)));
        }
        // Paging buttons only move the page; renderScaled and clampPage keep it within range.
        previous = addRenderableWidget(ClaimUi.mapButton(Component.literal("‹"),
                button -> { page--; explained = 0; }, rightX() + 12, 395, 30, 24, () -> false));
        next = addRenderableWidget(ClaimUi.mapButton(Component.literal("›"),
                button -> { page++; explained = 0; }, canvasWidth() - 68, 395, 30, 24, () -> false));
        // The box is replaced on re-init, so its current text is carried over into the new one.
        String draft = name == null ? "" : name.getValue();
        name = addRenderableWidget(new EditBox(font, 46, 378, 158, 14, tr("name")));
        name.setBordered(false);
        name.setTextColor(ClaimUi.TEXT);
        name.setTextColorUneditable(ClaimUi.MUTED);
        name.setMaxLength(24);
        name.setValue(draft);
        // In group-members mode, add opens the player directory suggesting the current group;
        // otherwise it sends CREATE_GROUP or ADD_PERSON with the typed name as the value.
        add = addRenderableWidget(ClaimUi.mapButton(tr("add"), button -> {
            if (groupMembers()) {
                var directory = new ClaimSharingScreen(this, area, null, null);
                directory.suggestGroup(subject);
                minecraft.gui.setScreen(directory);
            } else {
                send(tab == Tab.GROUPS ? ClaimPolicyActionPayload.Action.CREATE_GROUP
                        : ClaimPolicyActionPayload.Action.ADD_PERSON, "", "", name.getValue());
            }
        }, 38, 403, 174, 26, () -> false));
        rename = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.settings.rename"),
                button -> send(ClaimPolicyActionPayload.Action.RENAME_GROUP, subject, "", name.getValue()),
                38, 437, 84, 26, () -> false));
        // In group-members mode this removes the selected player from the current group, only if
        // the snapshot still lists them in it.
        remove = addRenderableWidget(ClaimUi.mapButton(tr("remove"), button -> {
            if (groupMembers()) {
                var person = snapshot == null ? null : snapshot.policy().person(selectedMember);
                if (person != null && person.groups().contains(subject)) {
                    send(ClaimPolicyActionPayload.Action.GROUP_MEMBER, person.id(), subject, "false");
                }
                return;
            }
            // First click on a subject only arms the confirmation; the button label then reads
            // "confirm".
            if (!Objects.equals(deleteCandidate, subject)) {
                deleteCandidate = subject;
                return;
            }
            send(tab == Tab.GROUPS ? ClaimPolicyActionPayload.Action.DELETE_GROUP
                    : ClaimPolicyActionPayload.Action.REMOVE_PERSON, subject, "", "");
            deleteCandidate = null;
        }, 128, 437, 84, 26, () -> false));
        membership = addRenderableWidget(ClaimUi.mapButton(tr("memberships"),
                button -> toggleMemberships(), 38, 473, 174, 26, () -> memberships));
        // Sends "inherit" for the explained key only when the owner is editing a group or person,
        // that slot still shows the same key, and the subject has an explicit value for it.
        clearOverride = addRenderableWidget(ClaimUi.mapButton(tr("clear_override"), button -> {
            String key = key(explained);
            if (!serverView && snapshot != null && snapshot.owner() && !memberships && (tab == Tab.GROUPS || tab == Tab.PEOPLE)
                    && key != null && key.equals(displayedKeys[explained]) && rights().containsKey(key)) {
                send(tab == Tab.GROUPS ? ClaimPolicyActionPayload.Action.GROUP_RIGHT
                        : ClaimPolicyActionPayload.Action.PERSON_RIGHT, subject, key, "inherit");
            }
        }, rightX() + 224, canvasHeight() - 84, rightWidth() - 236, 24, () -> false));
        // Opens a confirmation screen instead of resetting directly; a new check runs at click
        // time because the reply state may have changed since drawing.
        reset = addRenderableWidget(ClaimUi.mapButton(tr("reset"), button -> {
            if (!serverView && !memberships && !waiting && snapshot != null && snapshot.editable()) {
                minecraft.gui.setScreen(new ClaimPolicyResetScreen(this, area));
            }
        }, rightX() + 12, canvasHeight() - 84, 200, 24, () -> false));
        // Layout needs every widget created above; request is sent last so the reply finds the
        // widgets in place.
        layoutActions();
        refreshFilters();
        request();
        if (focusedPerson != null) refreshFocus();
    }

    /**
     * Called from selectTab before init as well; the null check on the last created widget skips
     * that early call.
     */
    private void layoutActions() {
        if (reset == null) return;
        boolean sharing = tab == Tab.GROUPS || tab == Tab.PEOPLE;
        remove.visible = add.visible = name.visible = sharing;
        rename.visible = tab == Tab.GROUPS && !memberships;
        membership.visible = sharing;
        clearOverride.visible = sharing && !memberships;
        reset.visible = !serverView && !memberships;
        reset.setX(sharing ? rightX() + 12 : 38);
        reset.setWidth(sharing ? 200 : 174);
        // In the people tab and in group-members mode remove fills the full row because rename is
        // hidden.
        remove.setX(tab == Tab.PEOPLE || groupMembers() ? 38 : 128);
        remove.setWidth(tab == Tab.PEOPLE || groupMembers() ? 174 : 84);
    }

    /**
     * Group-members mode is membership mode on the groups tab: the rows list the players of the
     * selected group.
     */
    private boolean groupMembers() { return tab == Tab.GROUPS && memberships; }

    /**
     * On the groups tab the name box swaps drafts: leaving member mode saves the member name and
     * restores the group name, and entering saves the group name and restores the member name.
     */
    private void toggleMemberships() {
        if (tab == Tab.GROUPS) {
            if (memberships) memberNameDraft = name.getValue();
            else groupNameDraft = name.getValue();
            name.setValue(memberships ? groupNameDraft : memberNameDraft);
        }
        memberships = !memberships;
        // Any change of mode restarts paging and drops selection and armed deletion, since the row
        // list changes meaning.
        explained = page = 0;
        deleteCandidate = null;
        selectedMember = "";
        layoutActions();
        refreshFilters();
    }

    /**
     * Group ids with no matching group in the policy are skipped, so the result can be an empty
     * string even when the person has groups.
     */
    private String groupNames(ClaimPolicy.Person person) {
        if (snapshot == null || person == null || person.groups().isEmpty()) return tr("no_memberships").getString();
        return person.groups().stream().map(snapshot.policy()::group).filter(Objects::nonNull)
                .map(ClaimPolicy.Group::name).collect(Collectors.joining(", "));
    }

    /**
     * Counts people in the policy whose group list contains the current subject; zero before the
     * first snapshot.
     */
    private long groupSize() {
        return snapshot == null ? 0 : snapshot.policy().people().stream()
                .filter(person -> person.groups().contains(subject)).count();
    }

    /**
     * RIGHTS cycles between the two base roles, except in admin and server views; GROUPS and
     * PEOPLE cycle through policy ids in snapshot order; RULES has no subject.
     */
    private List<String> subjects() {
        if (focusedPerson != null) return List.of(focusedPerson);
        if (tab == Tab.RIGHTS) return admin || serverView ? List.of() : List.of("visitor", "member");
        if (snapshot == null) return List.of();
        return tab == Tab.GROUPS ? snapshot.policy().groups().stream().map(ClaimPolicy.Group::id).toList()
                : tab == Tab.PEOPLE ? snapshot.policy().people().stream().map(ClaimPolicy.Person::id).toList()
                : List.of();
    }

    /**
     * The edit boxes are borderless and smaller than their drawn frames, so a left click within 8
     * units of a box focuses it.
     */
    @Override
    protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
        for (EditBox box : new EditBox[]{search, name}) {
            if (box.visible && box.active && event.button() == 0 && event.x() >= box.getX() - 8
                    && event.x() < box.getX() + box.getWidth() + 8 && event.y() >= box.getY() - 8
                    && event.y() < box.getY() + box.getHeight() + 8) {
                setFocused(box);
                setDragging(true);
                // The click is forwarded with x clamped into the box and y set 5 units below its
                // top, so the box accepts it and places the cursor; a click left of the search box
                // lands at its first column.
                return box.mouseClicked(new MouseButtonEvent(
                        Math.clamp(event.x(), box.getX(), box.getX() + box.getWidth() - 1), box.getY() + 5,
                        event.buttonInfo()), doubleClick);
            }
        }
        return super.mouseClickedScaled(event, doubleClick);
    }

    /**
     * The focused player always stays the subject; otherwise a subject no longer offered falls
     * back to the first option, or "" when there is none.
     */
    private void normalizeSubject() {
        if (focusedPerson != null) { subject = focusedPerson; return; }
        List<String> options = subjects();
        if (!options.contains(subject)) subject = options.isEmpty() ? "" : options.getFirst();
        var person = snapshot == null ? null : snapshot.policy().person(selectedMember);
        // The selected member is kept only while the snapshot still lists that person in the
        // current group.
        if (person == null || !person.groups().contains(subject)) selectedMember = "";
    }

    private void cycleSubject(int delta) {
        List<String> options = subjects();
        if (options.isEmpty()) return;
        // floorMod wraps both ways: with three options, stepping back from index 0 gives 2, and an
        // unknown subject (index -1) stepping forward gives 0.
        subject = options.get(Math.floorMod(options.indexOf(subject) + delta, options.size()));
        deleteCandidate = null;
        selectedMember = "";
        explained = page = 0;
    }

    /**
     * Checks run in priority order: server view, rules tab, admin, base roles, focused player,
     * then group or person details.
     */
    private Component scopeLabel() {
        if (serverView) return tr("server_readonly");
        if (tab == Tab.RULES) return tr(admin ? "server_rules" : "area_rules");
        if (admin) return tr("server_permissions");
        if (tab == Tab.RIGHTS) return Component.translatable("better_claim.role." + subject);
        if (focusedPerson != null) return Component.literal(focusedName + " · " + ClaimPlayerList.role(focusedRole).getString());
        if (snapshot == null || subject.isBlank()) return tr(tab == Tab.GROUPS ? "no_groups" : "no_people");
        ClaimPolicy policy = snapshot.policy();
        // Groups show their member count and people show the names of their groups.
        String label = tab == Tab.GROUPS ? policy.group(subject).name() + " · " + tr("member_count", groupSize()).getString()
                : policy.person(subject).name() + " · " + tr("player_groups", groupNames(policy.person(subject))).getString();
        // Appends the subject's position, e.g. "2 / 5" for the second of five subjects.
        return Component.literal(label + " · " + (subjects().indexOf(subject) + 1) + " / " + subjects().size());
    }

    /**
     * Sharing tabs without any subject show nothing; group-members mode lists matching players of
     * the group, membership mode lists groups, and otherwise rule or right keys are listed.
     */
    private List<String> keys() {
        if ((tab == Tab.GROUPS || tab == Tab.PEOPLE) && subjects().isEmpty()) return List.of();
        // Player and group lists are filtered here by name; rule and right keys use
        // matchesRuleSearch inside categoryKeys.
        if (groupMembers() && snapshot != null) return snapshot.policy().people().stream()
                .filter(person -> person.groups().contains(subject) && matchesSearch(person.name())).map(ClaimPolicy.Person::id).toList();
        if (memberships && snapshot != null) return snapshot.policy().groups().stream()
                .filter(group -> matchesSearch(group.name())).map(ClaimPolicy.Group::id).toList();
        if (category.isEmpty()) return Arrays.stream(CATEGORIES)
                .flatMap(value -> categoryKeys(value).stream()).toList();
        return categoryKeys(category);
    }

    /**
     * Owner and server views need a snapshot, and sharing tabs need a subject, before any key is
     * listed; admin mode lists keys without one.
     */
    private List<String> categoryKeys(String category) {
        if (!admin && (snapshot == null || (tab == Tab.GROUPS || tab == Tab.PEOPLE) && subjects().isEmpty())) return List.of();
        // Any change of tab, snapshot, query text or addon map object discards every cached
        // category list.
        if (cachedTab != tab || cachedSnapshot != snapshot || cachedAddons != ClaimClientState.addonSettings()
                || !Objects.equals(cachedQuery, query)) {
            filterCache.clear();
            cachedTab = tab;
            cachedSnapshot = snapshot;
            cachedQuery = query;
            cachedAddons = ClaimClientState.addonSettings();
        }
        // Built-in rules or permissions of the category come first, then addon settings of the
        // matching kind; PVP never appears in a permission list.
        return filterCache.computeIfAbsent(category, value -> {
            Stream<String> builtins = tab == Tab.RULES
                    ? Arrays.stream(ClaimRule.values()).filter(rule -> rule.category().equals(value)
                            && (admin || snapshot.serverRules().configurable(rule) != serverView)).map(ClaimRule::key)
                    : Arrays.stream(ClaimPermission.values()).filter(right -> right.category().equals(value)
                            && right != ClaimPermission.PVP
                            && (admin || snapshot.serverRules().configurable(right) != serverView)).map(ClaimPermission::key);
            Stream<String> addons = ClaimClientState.addonSettings().values().stream()
                    .filter(setting -> setting.category().key().equals(value) && setting.kind()
                            == (tab == Tab.RULES ? ClaimAddonSetting.Kind.RULE : ClaimAddonSetting.Kind.PERMISSION)
                            && (admin || snapshot.serverRules().configurable(setting) != serverView))
                    .map(ClaimAddonSetting::key);
            return Stream.concat(builtins, addons).filter(this::matchesRuleSearch).toList();
        });
    }

    /**
     * Every whitespace-separated word of the query must occur in the text, ignoring case: "mob
     * spawn" matches "Mob spawning" but not "Spawn points".
     */
    private boolean matchesSearch(String text) {
        String normalized = text.toLowerCase(Locale.ROOT);
        return Arrays.stream(query.strip().toLowerCase(Locale.ROOT).split("\\s+"))
                .allMatch(normalized::contains);
    }

    /**
     * Searches the translated label, the description, the raw key and the key with underscores as
     * spaces, so "fire spread" also finds "fire_spread".
     */
    private boolean matchesRuleSearch(String key) {
        if (query.isBlank()) return true;
        return matchesSearch(label(key).getString() + " " + description(key).getString() + " " + key
                + " " + key.replace('_', ' '));
    }

    /** Rebuilds filtered result pages after the addon catalog changes. */
    public void catalogChanged() { refreshFilters(); }

    private ClaimAddonSetting addon(String key) { return ClaimClientState.addonSettings().get(key); }

    /**
     * Addon keys resolve through the addon setting; other keys are looked up by key in the
     * built-in settings map.
     */
    private ClaimServerRules.Setting ruleSetting(String key) {
        ClaimAddonSetting addon = addon(key);
        return addon != null ? snapshot.serverRules().addonSetting(addon)
                : snapshot.serverRules().settings().get(key);
    }

    /**
     * Built-in keys map to enum constants by upper-casing, so a key like "a_b" becomes A_B; the
     * tab decides whether a rule or a permission is looked up.
     */
    private boolean configurable(String key) {
        ClaimAddonSetting addon = addon(key);
        if (addon != null) return snapshot.serverRules().configurable(addon);
        return tab == Tab.RULES ? snapshot.serverRules().configurable(ClaimRule.valueOf(key.toUpperCase(Locale.ROOT)))
                : snapshot.serverRules().configurable(ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT)));
    }

    /**
     * Addon descriptions come in the client's language and name the addon's namespace as source;
     * built-in keys use the ".hint" translation.
     */
    private Component description(String key) {
        ClaimAddonSetting addon = addon(key);
        return addon != null
                ? Component.literal(addon.description().in(minecraft.options.languageCode)).append(" ")
                        .append(tr("addon_source", addon.id().getNamespace()))
                : Component.translatable("better_claim." + (tab == Tab.RULES ? "rule." : "permission.") + key + ".hint");
    }

    /**
     * When the current category has no keys, the first non-empty category is chosen, or "" when
     * all are empty; an explicit all-results view with a query is left alone.
     */
    private void refreshFilters() {
        updateServerOverview();
        // Membership lists do not use categories, so only paging and sidebar visibility are
        // updated.
        if (memberships) { clampPage(); updateCategories(); return; }
        if ((admin || snapshot != null) && (!category.isEmpty() || query.isBlank()) && categoryKeys(category).isEmpty()) {
            category = Arrays.stream(CATEGORIES).filter(value -> !categoryKeys(value).isEmpty())
                    .findFirst().orElse("");
        }
        clampPage();
        updateCategories();
    }

    /**
     * The button is shown only for an editable snapshot whose server rules lock at least one rule,
     * one non-PVP permission or one addon setting.
     */
    private void updateServerOverview() {
        if (serverOverview == null) return;
        ClaimServerRules rules = snapshot != null && snapshot.editable() ? snapshot.serverRules() : null;
        Map<String, ClaimAddonSetting> addons = ClaimClientState.addonSettings();
        if (overviewRules == rules && overviewAddons == addons) return;
        overviewRules = rules;
        overviewAddons = addons;
        serverOverview.visible = serverOverview.active = rules != null && (Arrays.stream(ClaimRule.values())
                .anyMatch(rule -> !rules.configurable(rule)) || Arrays.stream(ClaimPermission.values())
                .anyMatch(right -> right != ClaimPermission.PVP && !rules.configurable(right))
                || addons.values().stream().anyMatch(setting -> !rules.configurable(setting)));
    }

    /**
     * Membership modes hide the whole sidebar; otherwise only categories with keys are shown and
     * packed from the top.
     */
    private void updateCategories() {
        if (allResults == null) return;
        if (memberships) {
            allResults.active = allResults.visible = false;
            for (Button button : categories) if (button != null) button.active = button.visible = false;
            return;
        }
        allResults.visible = !query.isBlank() && !memberships;
        allResults.active = Arrays.stream(CATEGORIES).anyMatch(value -> !categoryKeys(value).isEmpty());
        long visibleCount = Arrays.stream(CATEGORIES).filter(value -> !categoryKeys(value).isEmpty()).count();
        // With the all-results button shown and six or more categories, buttons shrink to 22 high
        // on a 24 step from y 184; six then end at 184 + 5 * 24 = 304.
        boolean compact = allResults.visible && visibleCount > 5;
        int y = allResults.visible ? (compact ? 184 : 187) : 154;
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (categories[i] != null) {
                categories[i].visible = !memberships && !categoryKeys(CATEGORIES[i]).isEmpty();
                categories[i].active = categories[i].visible;
                if (categories[i].visible) {
                    categories[i].setY(y);
                    categories[i].setHeight(compact ? 22 : 26);
                    y += compact ? 24 : 30;
                }
            }
        }
    }

    /**
     * Maps a slot on the current page to a list position: page 1, slot 2 is index 8; out-of-range
     * positions give null, which hides the row.
     */
    private String key(int slot) {
        List<String> keys = keys();
        int index = page * PAGE_SIZE + slot;
        return index >= 0 && index < keys.size() ? keys.get(index) : null;
    }

    /**
     * The explicit values of the current subject: area rules, the member or visitor base map, or
     * the selected group's or person's overrides; a missing group or person gives an empty map.
     */
    private Map<String, Boolean> rights() {
        if (snapshot == null) return Map.of();
        ClaimPolicy policy = snapshot.policy();
        return switch (tab) {
            case RULES -> policy.rules();
            case RIGHTS -> subject.equals("member") ? policy.members() : policy.visitors();
            case GROUPS -> policy.group(subject) == null ? Map.of() : policy.group(subject).rights();
            case PEOPLE -> policy.person(subject) == null ? Map.of() : policy.person(subject).rights();
        };
    }

    /**
     * Covers both directions: in group-members mode the key is a player and the subject a group,
     * while in membership mode on the people tab the subject is the player and the key a group.
     */
    private boolean assigned(String key) {
        var person = snapshot == null ? null
                : snapshot.policy().person(groupMembers() ? key : subject);
        return person != null && person.groups().contains(groupMembers() ? subject : key);
    }

    /**
     * Group-members rows highlight the selected member, admin permission rows highlight keys the
     * server does not leave to owners, membership rows highlight assigned groups, and owner rows
     * highlight allowed values.
     */
    private boolean highlighted(int slot) {
        if (groupMembers()) return Objects.equals(key(slot), selectedMember);
        if (admin && snapshot != null && tab == Tab.RIGHTS) {
            String key = key(slot);
            return key != null && !configurable(key);
        }
        String key = key(slot);
        return key != null && (memberships ? assigned(key) : !admin && !serverView
                && Boolean.TRUE.equals(effectiveValue(key)));
    }

    /**
     * Clicks apply only to editable, non-server views and only when the slot still shows the key
     * drawn there, so a click after the list changed is dropped.
     */
    private void change(int slot) {
        String key = displayedKeys[slot];
        if (focusedPerson != null && !focusedPerson.equals(subject)) return;
        if (serverView || key == null || snapshot == null || !snapshot.editable() || !key.equals(key(slot))) return;
        explained = slot;
        // Selecting a member only marks them for the remove button; nothing is sent.
        if (groupMembers()) { selectedMember = key; return; }
        if (memberships) {
            // Toggles membership of the subject in the clicked group, sending the inverse of the
            // current assignment.
            send(ClaimPolicyActionPayload.Action.GROUP_MEMBER, subject, key,
                    Boolean.toString(!assigned(key)));
            return;
        }
        if (admin) {
            if (tab == Tab.RIGHTS) {
                ClaimAddonSetting addon = addon(key);
                var mode = addon != null ? snapshot.serverRules().addonSetting(addon).mode()
                        : snapshot.serverRules().permissionSetting(
                        ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT))).mode();
                // Admin clicks step the server mode to the next enum constant, wrapping from the
                // last back to the first; the new mode name travels in the subject field.
                ClaimServerRules.Mode next = ClaimServerRules.Mode.values()[
                        (mode.ordinal() + 1) % ClaimServerRules.Mode.values().length];
                send(ClaimPolicyActionPayload.Action.ADMIN_PERMISSION, next.name(), key, "");
                return;
            }
            var setting = ruleSetting(key);
            ClaimServerRules.Mode next = ClaimServerRules.Mode.values()[
                    (setting.mode().ordinal() + 1) % ClaimServerRules.Mode.values().length];
            // Rule clicks also send the setting's current default so the server keeps it while the
            // mode changes.
            send(ClaimPolicyActionPayload.Action.ADMIN_SET, next.name(), key,
                    Boolean.toString(setting.defaultValue()));
            return;
        }
        // Owners cannot change keys the server decides; the row is also drawn disabled for rules.
        if (!configurable(key)) return;
        // Sends the inverse of the effective value, so a key inherited as allowed becomes an
        // explicit deny.
        String next = Boolean.toString(!Boolean.TRUE.equals(effectiveValue(key)));
        ClaimPolicyActionPayload.Action action = switch (tab) {
            case RULES -> ClaimPolicyActionPayload.Action.RULE;
            case RIGHTS -> ClaimPolicyActionPayload.Action.BASE_RIGHT;
            case GROUPS -> ClaimPolicyActionPayload.Action.GROUP_RIGHT;
            case PEOPLE -> ClaimPolicyActionPayload.Action.PERSON_RIGHT;
        };
        send(action, subject, key, next);
    }

    /**
     * Reuses a pending lookup instead of creating a new one, so a late reply to the first send
     * still matches.
     */
    private void refreshFocus() {
        focusTicks = 0;
        if (focusLookup == null) focusLookup = new ClaimSharingPayload(ClaimClientState.nextRequestId(),
                ClaimSharingPayload.Action.ONLINE, area.dimension(), area.claim().x(), area.claim().z(), area.id(),
                List.of(UUID.fromString(focusedPerson)), "", 0, ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR,
                List.of(), null);
        ClaimPlayerList.send(focusLookup);
    }

    /** Applies player data used to keep personal rules bound to a current role. */
    void applyFocus(ClaimSharingPayload.Snapshot reply) {
        if (focusLookup == null || reply.requestId() != focusLookup.requestId()) return;
        focusLookup = null;
        focusTicks = 0;
        var player = reply.players().stream().filter(value -> value.id().toString().equals(focusedPerson))
                .findFirst().orElse(null);
        if (!reply.status().equals("ok") || !reply.owner() || player == null || player.role() == ClaimRole.OWNER
                || player.role() == ClaimRole.VISITOR && !player.personal()) { onClose(); return; }
        var person = snapshot == null ? null : snapshot.policy().person(focusedPerson);
        List<String> savedGroups = person == null ? List.of() : person.groups();
        // A role change or a different group list from the saved policy triggers an immediate
        // policy refresh; otherwise every fourth unchanged reply does.
        boolean changed = focusedRole != player.role() || !savedGroups.equals(player.groups());
        if (!waiting && (changed || ++unchangedFocusChecks >= 4)) {
            unchangedFocusChecks = 0;
            if (focusPolicyRequest == null) focusPolicyRequest = new ClaimPolicyActionPayload(
                    ClaimClientState.nextRequestId(), ClaimPolicyActionPayload.Action.GET, area.dimension(),
                    area.claim().x(), area.claim().z(), area.id(), "", "", "");
            sendPolicyPacket(focusPolicyRequest);
        }
        focusedRole = player.role();
        focusedName = player.name();
    }

    /**
     * Packets are sent only while a level is loaded.
     */
    private void sendPolicyPacket(ClaimPolicyActionPayload packet) {
        if (minecraft.level != null) ClaimNetwork.sendToServer(packet);
    }

    /**
     * Fetches the current snapshot; admin mode reads server settings instead of an area policy.
     */
    private void request() {
        send(admin ? ClaimPolicyActionPayload.Action.ADMIN_GET : ClaimPolicyActionPayload.Action.GET, "", "", "");
    }

    /**
     * Returns without sending while waiting, so rapid clicks send at most one request until a
     * reply or timeout.
     */
    private void send(ClaimPolicyActionPayload.Action action, String who, String key, String value) {
        if (serverView && action != ClaimPolicyActionPayload.Action.GET) return;
        if (waiting) return;
        // A user request supersedes the background fetch, whose reply is then ignored as stale by
        // apply.
        focusPolicyRequest = null;
        requestId = ClaimClientState.nextRequestId();
        waiting = true;
        ticks = 0;
        // Admin requests carry no area, so location fields default to empty text and zero.
        pendingRequest = new ClaimPolicyActionPayload(requestId, action,
                area == null ? "" : area.dimension(), area == null ? 0 : area.claim().x(),
                area == null ? 0 : area.claim().z(), area == null ? "" : area.id(), who, key, value);
        sendPolicyPacket(pendingRequest);
        status = Component.translatable("better_claim.map.saving");
    }

    /** Installs a server response and refreshes cascading category filters. */
    public void apply(ClaimPolicySnapshotPayload value) {
        boolean background = focusPolicyRequest != null && value.requestId() == focusPolicyRequest.requestId();
        if (background) focusPolicyRequest = null;
        else if (value.requestId() != requestId) return;
        if (focusedPerson != null && (!value.editable() || !value.owner())) { onClose(); return; }
        // The explained key is read before the snapshot changes, since key() depends on it.
        String previousExplanation = key(explained);
        snapshot = value;
        waiting = false;
        ClaimClientState.applyServerRules(value.serverRules());
        // After a successful create or add, the new group or person is assumed to be last in the
        // list and becomes the subject.
        if (value.status().equals("updated") && pendingRequest != null
                && pendingRequest.action() == ClaimPolicyActionPayload.Action.CREATE_GROUP
                && !value.policy().groups().isEmpty()) {
            subject = value.policy().groups().getLast().id();
            name.setValue("");
        } else if (value.status().equals("updated") && pendingRequest != null
                && pendingRequest.action() == ClaimPolicyActionPayload.Action.ADD_PERSON
                && !value.policy().people().isEmpty()) {
            subject = value.policy().people().getLast().id();
            name.setValue("");
        }
        if ((value.status().equals("updated") || value.status().equals("pvp_pending"))
                && pendingRequest != null && pendingRequest.action() == ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER) {
            name.setValue("");
            memberNameDraft = "";
        }
        // A background reply that only reports "ok" keeps the current status message, such as one
        // left by a user action.
        if (!background || !value.status().equals("ok")) {
            status = value.status().equals("ok") ? Component.empty()
                    : Component.translatable("better_claim.message." + value.status());
        }
        normalizeSubject();
        if (!Objects.equals(deleteCandidate, subject)) deleteCandidate = null;
        refreshFilters();
        restoreExplanation(previousExplanation);
        // After adding a player to the open group, the search is cleared and the player is found
        // by name, ignoring case, then shown: index 13 lands on page 2, slot 1.
        if (groupMembers() && (value.status().equals("updated") || value.status().equals("pvp_pending"))
                && pendingRequest != null && pendingRequest.action() == ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER) {
            search.setValue("");
            var added = snapshot.policy().people().stream().filter(person -> person.name()
                    .equalsIgnoreCase(pendingRequest.value().strip())).findFirst();
            if (added.isPresent()) {
                selectedMember = added.get().id();
                int index = keys().indexOf(selectedMember);
                if (index >= 0) { page = index / PAGE_SIZE; explained = index % PAGE_SIZE; }
            }
        }
        layoutActions();
    }

    /** Applies an independent server-rules broadcast to the current snapshot. */
    public void applyServerRules(ClaimServerRules rules) {
        if (snapshot == null) return;
        String previousExplanation = key(explained);
        snapshot = new ClaimPolicySnapshotPayload(snapshot.requestId(), snapshot.status(), snapshot.editable(),
                snapshot.owner(), snapshot.visitorRights(), snapshot.memberRights(), snapshot.policy(), rules,
                snapshot.pvpSeconds(), snapshot.pvpTarget());
        refreshFilters();
        restoreExplanation(previousExplanation);
    }

    /**
     * Keeps the description on the same key when it is still listed on the current page; otherwise
     * the slot set by clampPage stays.
     */
    private void restoreExplanation(String previousKey) {
        int index = previousKey == null ? -1 : keys().indexOf(previousKey);
        if (index >= 0 && index / PAGE_SIZE == page) explained = index % PAGE_SIZE;
    }

    /** Explains the hovered row, but only while that row still shows the key it was drawn with. */
    private boolean explainHoveredRow(double x, double y) {
        for (int i = 0; i < rows.length; i++) {
            Button row = rows[i];
            // Only rows whose drawn key is still the current key for that slot can be explained.
            if (row != null && row.visible && displayedKeys[i] != null && displayedKeys[i].equals(key(i))
                    && x >= row.getX() && x < row.getX() + row.getWidth()
                    && y >= row.getY() && y < row.getY() + row.getHeight()) {
                explained = i;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void mouseMovedScaled(double x, double y) {
        super.mouseMovedScaled(x, y);
        // Hovering a row makes its description the one shown.
        explainHoveredRow(x, y);
    }

    @Override
    protected boolean mouseDraggedScaled(MouseButtonEvent event, double dx, double dy) {
        explainHoveredRow(event.x(), event.y());
        return super.mouseDraggedScaled(event, dx, dy);
    }

    /**
     * Keeps the page within range, e.g. 13 keys allow pages 0 to 2 and no keys allow only page 0,
     * and resets the explained slot.
     */
    private void clampPage() {
        page = Math.clamp(page, 0, Math.max(0, (keys().size() - 1) / PAGE_SIZE));
        explained = 0;
    }

    @Override
    public void tick() {
        // In single-player mode the lookup reruns every 60 ticks, or after 200 ticks when the
        // previous lookup is still unanswered.
        if (focusedPerson != null && ++focusTicks >= (focusLookup == null ? 60 : 200)) refreshFocus();
        // While a pvp change is counting down, the snapshot is polled every 20 ticks so the
        // countdown stays current.
        if (!waiting && snapshot != null && snapshot.pvpSeconds() > 0 && ++ticks >= 20) {
            send(admin ? ClaimPolicyActionPayload.Action.ADMIN_GET : ClaimPolicyActionPayload.Action.GET, "", "", "");
        }
        // After more than 100 ticks without a reply, waiting is dropped so the user can retry.
        if (waiting && ++ticks > 100) {
            waiting = false;
            status = Component.translatable("better_claim.message.timeout");
        }
    }

    /**
     * Returns to the screen that opened this editor.
     */
    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    /**
     * Group-members rows show player names, addon keys their localized names, membership rows
     * group names, and built-in keys their translations.
     */
    private Component label(String key) {
        if (groupMembers()) return Component.literal(snapshot.policy().person(key).name());
        ClaimAddonSetting addon = addon(key);
        if (!memberships && addon != null) return Component.literal(addon.name().in(minecraft.options.languageCode));
        return memberships ? Component.literal(snapshot.policy().group(key).name())
                : Component.translatable("better_claim." + (tab == Tab.RULES ? "rule." : "permission.") + key);
    }

    /**
     * The state text follows the same priority as the editor modes: member tag, pending pvp,
     * assignment, server modes, personal decision, then the effective value.
     */
    private Component state(String key) {
        if (groupMembers()) return tr("in_group");
        // A pending pvp change shows its target value and remaining time instead of the stored
        // rule.
        if (key.equals("pvp") && tab == Tab.RULES && snapshot != null && snapshot.pvpSeconds() > 0) return Component.translatable(
                "better_claim.safety.pvp_pending_state", Component.translatable(snapshot.pvpTarget()
                ? "better_claim.settings.allow" : "better_claim.settings.deny"),
                ClaimDuration.format(snapshot.pvpSeconds()));
        if (memberships) return tr(assigned(key) ? "assigned" : "not_assigned");
        ClaimAddonSetting addon = addon(key);
        // Admin and server views show an addon's server mode; without a snapshot the mode shown is
        // OWNER.
        if (addon != null && (admin || serverView)) {
                var mode = snapshot == null ? ClaimServerRules.Mode.OWNER : snapshot.serverRules().addonSetting(addon).mode();
                return serverView ? tr(mode == ClaimServerRules.Mode.ALLOW ? "server_allowed" : "server_denied")
                        : tr("mode." + mode.name().toLowerCase(Locale.ROOT));
        }
        if (serverView) {
                var mode = tab == Tab.RULES
                        ? snapshot.serverRules().setting(ClaimRule.valueOf(key.toUpperCase(Locale.ROOT))).mode()
                        : snapshot.serverRules().permissionMode(ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT)));
                return tr(mode == ClaimServerRules.Mode.ALLOW ? "server_allowed" : "server_denied");
        }
        // Shows the configured mode, or the effective mode marked as inherited when the two
        // differ.
        if (admin && tab == Tab.RIGHTS && snapshot != null) {
            var right = ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT));
            var configured = snapshot.serverRules().permissionSetting(right).mode();
            var effective = snapshot.serverRules().permissionMode(right);
            return configured == effective ? tr("mode." + configured.name().toLowerCase(Locale.ROOT))
                    : tr("server_inherited", tr("mode." + effective.name().toLowerCase(Locale.ROOT)));
        }
        // Built-in rules that the server fixes show the server mode to owners as well.
        if (tab == Tab.RULES && snapshot != null && addon == null) {
            var setting = snapshot.serverRules().settings().get(key);
            if (admin || setting.mode() != ClaimServerRules.Mode.OWNER) {
                return tr("mode." + setting.mode().name().toLowerCase(Locale.ROOT));
            }
        }
        if (focusedPerson != null && snapshot != null) {
            Decision decision = personalDecision(key);
            return Component.translatable(decision.allowed() ? "better_claim.settings.allow"
                    : "better_claim.settings.deny").append(" · ").append(decision.source());
        }
        Boolean value = effectiveValue(key);
        return value == null ? tr("no_override")
                : Component.translatable(value ? "better_claim.settings.allow" : "better_claim.settings.deny");
    }

    /**
     * A resolved personal right and the label of where it came from.
     */
    private record Decision(boolean allowed, Component source) {}

    /**
     * Resolution order: a server mode other than OWNER decides, then the person's own value, then
     * their groups, where any deny wins and otherwise the last allow found is used, then the role
     * baseline.
     */
    private Decision personalDecision(String key) {
        ClaimAddonSetting addon = addon(key);
        var right = addon == null ? ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT)) : null;
        var mode = addon == null ? snapshot.serverRules().permissionMode(right)
                : snapshot.serverRules().addonSetting(addon).mode();
        if (mode != ClaimServerRules.Mode.OWNER) return new Decision(mode == ClaimServerRules.Mode.ALLOW,
                ClaimPlayerList.tr("server"));
        var person = snapshot.policy().person(focusedPerson);
        if (person != null) {
            // Built-in rights go through ClaimPolicy.inherited rather than a direct map lookup;
            // addon keys are read directly.
            Boolean own = right == null ? person.rights().get(key) : ClaimPolicy.inherited(person.rights(), right);
            if (own != null) return new Decision(own, ClaimPlayerList.tr("personal"));
            Decision allow = null;
            for (String id : person.groups()) {
                var group = snapshot.policy().group(id);
                if (group == null) continue;
                Boolean v = right == null ? group.rights().get(key)
                        : ClaimPolicy.inherited(group.rights(), right);
                if (v == null) continue;
                var decision = new Decision(v, ClaimPlayerList.tr("from_group", group.name()));
                if (!v) return decision;
                allow = decision;
            }
            if (allow != null) return allow;
        }
        // Managers count as members for the baseline; addon keys use the member or visitor map
        // with the addon defaults.
        boolean member = focusedRole == ClaimRole.MEMBER || focusedRole == ClaimRole.MANAGER;
        boolean allowed = right == null
                ? (member ? snapshot.policy().members() : snapshot.policy().visitors())
                        .getOrDefault(key, member ? addon.memberDefault() : addon.visitorDefault())
                : ClaimEntry.baseAllows(focusedRole, right, snapshot.policy(),
                        snapshot.memberRights(), snapshot.visitorRights());
        return new Decision(allowed, ClaimPlayerList.role(focusedRole));
    }

    /**
     * Order: focused player decision, pending pvp target, explicit value of the subject, then
     * defaults that depend on the tab.
     */
    private Boolean effectiveValue(String key) {
        if (focusedPerson != null && snapshot != null) return personalDecision(key).allowed();
        if (snapshot == null) return null;
        if (key.equals("pvp") && tab == Tab.RULES && snapshot.pvpSeconds() > 0) {
            return snapshot.pvpTarget();
        }
        Boolean value = rights().get(key);
        if (value != null) return value;
        ClaimAddonSetting addon = addon(key);
        if (addon != null) {
            // Addon rules default to the server's value and addon rights to the addon's member or
            // visitor default; groups and people have no default.
            if (tab == Tab.RULES) return snapshot.serverRules().addonSetting(addon).defaultValue();
            if (tab == Tab.RIGHTS) return subject.equals("member") ? addon.memberDefault() : addon.visitorDefault();
            return null;
        }
        if (tab == Tab.RULES) return snapshot.serverRules().settings().get(key).defaultValue();
        if (tab == Tab.RIGHTS) {
            var right = ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT));
            // Walks the fallback chain to its root; roots ordered before LEGACY read the role bit
            // from the snapshot's rights mask, others default to public or, for members, to
            // allowed except FAKE_PLAYERS.
            Boolean inherited = ClaimPolicy.inherited(rights(), right);
            while (right.fallback() != null) right = right.fallback();
            return inherited != null ? inherited : right.ordinal() < ClaimPermission.LEGACY
                    ? ((subject.equals("member") ? snapshot.memberRights() : snapshot.visitorRights())
                            & right.bit()) != 0
                    : right.publicDefault() || subject.equals("member")
                            && right != ClaimPermission.FAKE_PLAYERS;
        }
        // For groups and people, null means no override, shown as "no_override".
        return ClaimPolicy.inherited(rights(), ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT)));
    }

    /**
     * Widget state is recomputed every frame from the current snapshot, query and page, so it
     * never lags behind a reply.
     */
    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        updateServerOverview();
        g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1822);
        ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
        ClaimUi.header(g, font, title, admin ? tr("admin_hint")
                : Component.literal(area.claim().name().isBlank()
                ? Component.translatable("better_claim.map.unnamed").getString() : area.claim().name()),
                27, 34, canvasWidth() - (serverOverview != null && serverOverview.visible ? 320 : 138));
        ClaimUi.card(g, 26, 114, 198, canvasHeight() - 166);
        ClaimUi.card(g, rightX(), 114, rightWidth(), canvasHeight() - 166);
        g.text(font, tr(groupMembers() ? "group_members" : "categories"), 38, 130, ClaimUi.GOLD, true);
        updateCategories();
        scope.setMessage(scopeLabel());
        scope.active = scopePrevious.active = scopeNext.active = tab != Tab.RULES && !subjects().isEmpty();
        scopePrevious.visible = scopeNext.visible = scope.active;
        g.fill(rightX() + 12, 158, canvasWidth() - 72, 184, 0xFF101C28);
        ClaimUi.border(g, rightX() + 12, 158, rightWidth() - 58, 26, search.isFocused() ? ClaimUi.GOLD : 0xFF556374);
        clearSearch.active = !query.isEmpty();
        search.setHint(tr(groupMembers() ? "search_members" : "search"));
        List<String> keys = keys();
        // The key list can shrink between frames, so the page is clamped before rows are filled.
        page = Math.min(page, Math.max(0, (keys.size() - 1) / PAGE_SIZE));
        boolean canEdit = !serverView && snapshot != null && snapshot.editable();
        int focusedRow = -1;
        for (int i = 0; i < PAGE_SIZE; i++) {
            // Records the key of each slot as drawn; change and explainHoveredRow compare against
            // it.
            String key = key(i);
            displayedKeys[i] = key;
            Button row = rows[i];
            row.visible = key != null;
            if (key != null) {
                row.setMessage(label(key).copy().append(" · ").append(state(key)));
                // Rules and base-role rows need only edit access; group and person rows also need
                // ownership and a selected subject.
                row.active = canEdit && (tab == Tab.RULES || tab == Tab.RIGHTS
                        || snapshot.owner() && !subject.isBlank());
                if (!admin && tab == Tab.RULES && snapshot != null && !configurable(key)) row.active = false;
                if (row.isFocused()) focusedRow = i;
            }
        }
        // Hover takes precedence; a keyboard-focused row is explained only when the last input
        // came from the keyboard.
        if (!explainHoveredRow(mx, my) && focusedRow >= 0 && minecraft.getLastInputType().isKeyboard()) explained = focusedRow;
        previous.active = page > 0;
        next.active = (page + 1) * PAGE_SIZE < keys.size();
        // Page count rounds up: 13 keys show 3 pages, and an empty list still shows 1.
        g.centeredText(font, Component.translatable("better_claim.areas.page", page + 1,
                Math.max(1, (keys.size() + PAGE_SIZE - 1) / PAGE_SIZE)), rightX() + rightWidth() / 2, 403, ClaimUi.MUTED);
        boolean sharing = !serverView && (tab == Tab.GROUPS || tab == Tab.PEOPLE);
        remove.visible = add.visible = name.visible = sharing;
        rename.visible = tab == Tab.GROUPS && !memberships;
        membership.visible = sharing;
        name.active = canEdit && snapshot.owner();
        // Add needs a typed name; in group-members mode it also needs a selected group, and is
        // re-enabled below without a name because it opens the directory.
        add.active = name.active && !name.getValue().isBlank() && (!groupMembers() || !subject.isBlank());
        rename.active = add.active && !subject.isBlank();
        remove.active = membership.active = canEdit && snapshot.owner() && !subject.isBlank();
        if (groupMembers()) remove.active &= !selectedMember.isBlank();
        remove.setMessage(tr(groupMembers() ? "remove_from_group"
                : Objects.equals(deleteCandidate, subject) ? "confirm" : "remove"));
        membership.setMessage(tab == Tab.GROUPS ? tr(groupMembers() ? "group_permissions" : "members_button", groupSize())
                : tr("memberships"));
        // Single-player mode hides all sharing controls and locks the subject.
        if (focusedPerson != null) {
            name.visible = add.visible = remove.visible = membership.visible = false;
            scope.active = scopeNext.active = scopePrevious.active = false;
        }
        if (groupMembers()) {
            name.visible = false;
            add.active = canEdit && snapshot.owner() && !subject.isBlank();
        }
        add.setMessage(groupMembers() ? ClaimPlayerList.tr("select") : tr("add"));
        if (sharing && focusedPerson == null && !groupMembers()) {
            // The name field's caption and frame are drawn only when the name box is in use.
            g.text(font, tr(groupMembers() ? "group_player_name" : tab == Tab.GROUPS ? "group_name" : "person_name"), 38, 360, ClaimUi.MUTED);
            g.fill(38, 370, 212, 396, 0xFF101C28);
            ClaimUi.border(g, 38, 370, 174, 26, name.isFocused() ? ClaimUi.GOLD : 0xFF556374);
        }
        if (groupMembers()) wrapped(g, tr("group_members_help"), 38, 162, 174, ClaimUi.MUTED, 346);
        // Read-only tabs use the lower sidebar for help text, stopping above reset or at y 495 in
        // the server view.
        if (!sharing) wrapped(g, tr(serverView ? "server_readonly_help" : admin
                ? tab == Tab.RIGHTS ? "admin_permission_help" : "admin_help"
                : tab == Tab.RULES ? "area_rule_help" : "inherit_help"),
                38, 366, 174, ClaimUi.MUTED, serverView ? 495 : reset.getY() - 10);
        ClaimUi.rule(g, rightX() + 12, 432, rightWidth() - 24);
        String selected = key(explained);
        if (keys.isEmpty()) g.centeredText(font, tr(!query.isBlank() ? "no_results"
                : groupMembers() ? "group_empty" : serverView ? "no_server_rules" : "empty"),
                rightX() + rightWidth() / 2, 260, ClaimUi.TEXT);
        clearOverride.visible = sharing && !memberships;
        // Clearing needs an explicit value for the explained key in the subject's map.
        clearOverride.active = canEdit && snapshot.owner() && selected != null && rights().containsKey(selected);
        reset.visible = focusedPerson == null && !serverView && !memberships;
        reset.active = reset.visible && canEdit && !waiting;
        // Without a selected key the help explains why the list is empty; otherwise membership
        // help or the key's description is shown.
        Component help = selected == null ? tr(!query.isBlank() ? "no_results_hint"
                : sharing && subjects().isEmpty() ? tab == Tab.GROUPS ? "create_group_help" : "add_person_help"
                : serverView ? "server_readonly_help" : admin ? "empty" : "none_editable.hint")
                : memberships ? tr("membership_help") : description(selected);
        if (groupMembers()) help = selected == null ? tr("group_members_help")
                : tr("member_details", snapshot.policy().person(selected).name(), groupNames(snapshot.policy().person(selected)));
        // The server view prefixes the description with a notice naming the key and its server
        // state.
        if (serverView && selected != null) help = tr("server_notice", label(selected), state(selected))
                .copy().append(" ").append(help);
        if (admin && tab == Tab.RIGHTS && selected != null) help = help.copy().append(" ")
                .append(tr(addon(selected) == null ? "server_permission_scope" : "server_addon_scope"));
        // Help stops higher when the clear and reset buttons sit below it.
        wrapped(g, help, rightX() + 12, 443, rightWidth() - 24, ClaimUi.MUTED,
                canvasHeight() - (sharing && !memberships ? 90 : 64));
        ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
        // A non-empty status from the last request replaces the usual hint, trimmed to the footer
        // width.
        Component footer = serverView ? tr("server_readonly_help") : status.getString().isEmpty()
                ? tr(groupMembers() ? "members_footer" : admin ? "admin_cycle_help" : "cycle_help") : status;
        g.text(font, Component.literal(font.plainSubstrByWidth(footer.getString(), canvasWidth() - 54)),
                27, ClaimUi.footerContentY(canvasHeight(), 9), ClaimUi.GOLD, true);
        // Widgets are drawn last so they sit above the cards and text.
        renderChildren(g, mx, my, partialTick);
    }

    /**
     * Draws wrapped text with 12-unit line spacing and stops before a line would pass bottom: from
     * y 443 with bottom 470, lines land at 443 and 455, and the third at 467 would end at 476, so
     * it is skipped.
     */
    private void wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color, int bottom) {
        for (FormattedCharSequence line : font.split(text, width)) {
            if (y + 9 > bottom) break;
            g.text(font, line, x, y, color);
            y += 9 + 3;
        }
    }
}
