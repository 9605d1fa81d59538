/*
 * Builds the claim management menus as server-side vanilla dialogs and handles the clicks that
 * come back from them. Each screen is assembled by a Page builder from text lines, inputs and
 * buttons. Page.show records a Session for the player and a View in that player's Navigation
 * history, then sends the dialog. A click arrives in dispatch as a tag carrying the session nonce
 * and a button id. It is rate-limited and checked against the stored Session before the button's
 * callback runs, which usually performs a ClaimConsole command and redraws a page. Per-player
 * state lives in four weak maps: sessions, navigation history, click counters, and feedback lines
 * waiting to be shown on the next page.
 */
package dev.telreren.server;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.claim.ClaimChunkLoading;
import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentText;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.BooleanInput;
import net.minecraft.server.dialog.input.SingleOptionInput;
import net.minecraft.server.dialog.input.TextInput;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class ClaimVanillaMenus {
	/**
	 * Every button's CustomAll action carries this id, with a payload holding the session nonce
	 * and the button id.
	 */
	public static final Identifier ACTION = Identifier.fromNamespaceAndPath("better_claim", "vanilla_menu");
	/**
	 * Snapshot of the claim fields a page was built from. dispatchForm rebuilds one from the live
	 * claim and compares the two by record equality, so any difference rejects the click. The
	 * members list is copied so later changes to the entry's list cannot alter the snapshot.
	 */
	private record AreaState(String area, String owner, String name, ClaimPolicy policy,
	List<ClaimEntry.Member> members, boolean enabled, String title,
	String subtitle, ClaimWelcomeStyle style) {
		static AreaState of(ClaimEntry entry) {
			return new AreaState(entry.area, entry.owner, entry.name, entry.policy,
					List.copyOf(entry.members), entry.entryTitleEnabled, entry.entryTitle,
					entry.entrySubtitle, entry.welcomeStyle);
		}
	}
	/**
	 * Everything dispatchForm needs to judge a click: the page nonce, the dimension string, the
	 * tick after which the session lapses, callbacks by button id, the ids whose submissions must
	 * be validated, the inputs that were sent, and an optional claim with its snapshot. A null
	 * anchor skips the area check.
	 */
	private record Session(String nonce, String dimension, int expires,
	Map<String, Consumer<CompoundTag>> actions, Set<String> forms,
	List<Input> inputs, ClaimEntry anchor, AreaState expected) { }
	/**
	 * The key is the page name followed by its arguments and identifies a screen within the
	 * history; render redraws that screen with the arguments it was built with.
	 */
	private record View(List<Object> key, Runnable render) { }
	/**
	 * Back stack for one player. Index 0 is always the home view, because Page.show seeds it and a
	 * home view clears the list. Example: with history [home, areas, area:A, members:A], returning
	 * to area:A cuts the list to [home, areas, area:A] and then replaces that last entry.
	 */
	private static final class Navigation {
		final List<View> history = new ArrayList<>();
		boolean returning;
		void show(View view) {
			// Showing home makes it the only root, so the list never holds stale paths from
			// before.
			if (view.key().equals(List.of("home"))) history.clear();
			// The returning flag is set by returnTo. Trimming back to the last view with the same
			// key means redrawing an earlier screen after an action does not grow the stack.
			if (returning) {
				for (int i = history.size() - 1; i >= 0; i--) {
					if (history.get(i).key().equals(view.key())) {
						history.subList(i + 1, history.size()).clear();
						break;
					}
				}
				returning = false;
			}
			// A repeat of the same key replaces the top entry rather than pushing a new one.
			// Paging and searching keep the same key, so back skips the intermediate pages while
			// the stored render keeps the latest page number.
			if (!history.isEmpty() && history.getLast().key().equals(view.key())) {
				history.set(history.size() - 1, view);
			} else {
				// Drop the oldest entry after the home view once the history is full
				if (history.size() >= 64) history.remove(1);
				history.add(view);
			}
		}
	}
	/**
	 * All four maps are weakly keyed by the player object. clear and clearAll also remove entries
	 * explicitly.
	 */
	private static final Map<ServerPlayer, Session> SESSIONS =
			new WeakHashMap<>();
	private static final Map<ServerPlayer, Navigation> NAVIGATION =
			new WeakHashMap<>();
	/**
	 * Each array holds {tick the current window started, clicks counted in it}.
	 */
	private static final Map<ServerPlayer, int[]> RATES = new WeakHashMap<>();
	/**
	 * Status lines queued by an action, consumed and shown at the top of the next page the player
	 * sees.
	 */
	private static final Map<ServerPlayer, List<Component>> FEEDBACK =
			new WeakHashMap<>();
	private ClaimVanillaMenus() { }
	private static Component ui(ServerPlayer player, String key, Object... values) {
		return ClaimConsole.ui(player, key, values);
	}
	/**
	 * A missing key or a non-string value throws IllegalArgumentException. dispatchForm catches it
	 * and reports input_invalid, so callbacks can read form fields without checking them first.
	 */
	private static String str(CompoundTag tag, String key) {
		return tag.getString(key).orElseThrow(IllegalArgumentException::new);
	}
	/**
	 * Returns true only when a callback ran. The rate check comes before the session lookup, so
	 * rejected clicks count toward the limit too.
	 */
	public static boolean dispatch(ServerPlayer player, CompoundTag tag) {
		if (!acceptClick(player)) return false;
		int now = player.level().getServer().getTickCount();
		return dispatchForm(player, tag, now);
	}
	// Allows at most 12 clicks per 20-tick window
	private static boolean acceptClick(ServerPlayer player) {
		// Example: the first click at tick 100 gives {100, 1}; clicks up to the twelfth before
		// tick 120 pass and the thirteenth fails. The first click at tick 120 or later starts a
		// new window with a count of 1.
		int now = player.level().getServer().getTickCount();
		var rate = RATES.computeIfAbsent(player, ignored ->
				new int[] { now, 0 });
		if (now - rate[0] >= 20) {
			rate[0] = now;
			rate[1] = 0;
		}
		return ++rate[1] <= 12;
	}
	/**
	 * The checks run in order: session and nonce, action id, expiry and dimension, anchored claim
	 * state, then form input. Only then does the callback run. Each failure after the session is
	 * consumed queues feedback and redraws home.
	 */
	private static boolean dispatchForm(ServerPlayer player, CompoundTag tag, int now) {
		Session session = SESSIONS.get(player);
		String nonce = tag.getString("session").orElse("");
		String action = tag.getString("action").orElse("");
		// A stale or unknown click returns here without touching the stored session, so an old
		// dialog cannot invalidate the one currently open.
		if (session == null || !session.nonce().equals(nonce)
				|| !session.actions().containsKey(action)) return false;
		// The session is consumed before the callback, so each dialog accepts one click. The
		// callback's own Page.show then installs the next session.
		SESSIONS.remove(player);
		// expires is the show tick plus 6000. Comparing the difference against zero stays correct
		// if the tick counter wraps.
		if (now - session.expires() > 0
				|| !session.dimension().equals(
						player.level().dimension().identifier().toString())) {
			status(player, "confirmation_expired");
			home(player);
			return false;
		}
		// For claim pages, the claim is looked up again at the anchor's coordinates. It must still
		// exist, the player must still be allowed to manage it, and its snapshot must equal the
		// one taken when the page was built.
		if (session.anchor() != null) {
			ClaimManager manager = ClaimManager.get(player.level().getServer());
			ClaimEntry current = manager.at(session.anchor().dimension,
					session.anchor().x, session.anchor().z);
			if (current == null || !manager.mayManage(player, current)
					|| !AreaState.of(current).equals(session.expected())) {
				status(player, "area_changed");
				home(player);
				return false;
			}
		}
		try {
			// Validate submitted form values against the inputs that were sent
			for (Input input : session.forms().contains(action)
					? session.inputs() : List.<Input>of()) {
				// A text field must be present and no longer than the maxLength the client was
				// given.
				if (input.control() instanceof TextInput text
						&& str(tag, input.key()).length() > text.maxLength()) {
					throw new IllegalArgumentException();
				}
				// A choice must be one of the offered entry ids, so a client cannot submit an
				// option that was never shown.
				if (input.control() instanceof SingleOptionInput choice
						&& choice.entries().stream().noneMatch(entry ->
						entry.id().equals(str(tag, input.key())))) {
					throw new IllegalArgumentException();
				}
				// A checkbox value must arrive as a byte tag, which is what later getBoolean reads
				// rely on.
				if (input.control() instanceof BooleanInput
						&& !(tag.get(input.key()) instanceof ByteTag)) {
					throw new IllegalArgumentException();
				}
			}
			// The callback can also throw IllegalArgumentException itself, for example from
			// area(), from str, or from Integer.parseInt, whose NumberFormatException is a
			// subclass. All of these end in the same input_invalid handling below.
			session.actions().get(action).accept(tag);
		} catch (IllegalArgumentException exception) {
			// Feedback is queued before home so the home page shows it at the top.
			feedback(player, List.of(ui(player, "input_invalid")));
			home(player);
			return false;
		}
		return true;
	}
	/**
	 * Drops every piece of menu state for one player. Navigation starts over from home on the next
	 * page shown.
	 */
	public static void clear(ServerPlayer player) {
		SESSIONS.remove(player);
		NAVIGATION.remove(player);
		RATES.remove(player);
		FEEDBACK.remove(player);
	}
	/**
	 * Pops the current view and reruns the previous one's render. That render's show finds the
	 * same key on top and replaces it. Keeping at least one entry protects the home root; with no
	 * history, home is drawn instead.
	 */
	private static void back(ServerPlayer player) {
		ClaimOperations.clear(player);
		Navigation navigation = NAVIGATION.get(player);
		if (navigation != null && navigation.history.size() > 1) {
			navigation.history.removeLast();
			navigation.history.getLast().render().run();
		} else {
			home(player);
		}
	}
	/**
	 * Wipes all menu state before telling the client to close the dialog, so no later click can
	 * match a session.
	 */
	private static void close(ServerPlayer player) {
		ClaimOperations.clear(player);
		clear(player);
		player.connection.send(ClientboundClearDialogPacket.INSTANCE);
	}
	/**
	 * Marks the next show as a return so the target view's key trims the history back to it.
	 * Example: after saving in rightEdit, the rights list is redrawn, and back from it leads to
	 * where that list was reached from. Without navigation state it just renders.
	 */
	private static void returnTo(ServerPlayer player, Runnable render) {
		Navigation navigation = NAVIGATION.get(player);
		if (navigation != null) navigation.returning = true;
		render.run();
	}
	/**
	 * Replaces any lines still waiting, so only the most recent feedback reaches the next page.
	 */
	private static void feedback(ServerPlayer player, List<Component> lines) {
		FEEDBACK.put(player, List.copyOf(lines));
	}
	private static void status(ServerPlayer player, String status) {
		report(player, new ClaimConsole.Result(status));
	}
	/**
	 * An "ok" status adds no heading line. Any other status becomes the localized message
	 * better_claim.message.<status>, followed by the result's own lines.
	 */
	private static void report(ServerPlayer player, ClaimConsole.Result result) {
		ArrayList<Component> lines = new ArrayList<>();
		if (!result.status().equals("ok")) {
			lines.add(ClaimMessages.text(player, "better_claim.message." + result.status()));
		}
		lines.addAll(result.lines());
		feedback(player, lines);
	}
	/**
	 * One-shot builder for a single dialog: create it, add lines, inputs and buttons, then call
	 * show once. Its nonce is fresh for each page, so clicks from any earlier dialog stop
	 * matching.
	 */
	private static final class Page {
		final ServerPlayer p;
		final String nonce = UUID.randomUUID().toString();
		final Component title;
		final List<DialogBody> body = new ArrayList<>();
		final List<Input> inputs = new ArrayList<>();
		final List<ActionButton> buttons = new ArrayList<>();
		final Map<String, Consumer<CompoundTag>> callbacks =
				new LinkedHashMap<>();
		final Set<String> forms = new HashSet<>();
		final ClaimEntry anchor;
		final AreaState expected;
		final View view;
		/**
		 * Without a claim there is no anchor, so clicks on this page skip the area-state check.
		 */
		Page(ServerPlayer player, Component title, String name,
				Runnable render, Object... values) {
			this(player, title, null, name, render, values);
		}
		/**
		 * The claim snapshot is taken now, at build time. The view key is the name followed by
		 * values. List.of rejects null elements, so every key value must be non-null.
		 */
		Page(ServerPlayer player, Component title, ClaimEntry claim, String name,
				Runnable render, Object... values) {
			p = player;
			this.title = title;
			anchor = claim;
			expected = claim == null ? null : AreaState.of(claim);
			ArrayList<Object> key = new ArrayList<>();
			key.add(name);
			key.addAll(List.of(values));
			view = new View(List.copyOf(key), render);
		}
		Page line(Component text) {
			// Body text is localized for the player and laid out at width 360.
			body.add(new PlainMessage(ClaimMessages.localize(p, text), 360));
			return this;
		}
		Page line(String text) { return line(Component.literal(text)); }
		/**
		 * Text fields are 300 wide with a visible label. The max length set here is also the limit
		 * dispatchForm enforces.
		 */
		Page text(String key, Component label, String value, int max) {
			inputs.add(new Input(key, new TextInput(300, label, true, value, max,
					Optional.empty())));
			return this;
		}
		Page choice(String key, Component label, String value,
				List<String> options) {
			// By default each option's label is the ui text whose key is the option string itself.
			return choice(key, label, value, options, raw -> ui(p, raw));
		}
		/**
		 * An entry is marked initial only when it equals value. If nothing matches, no entry is
		 * preselected.
		 */
		Page choice(String key, Component label, String value,
				List<String> options, Function<String, Component> labels) {
			inputs.add(new Input(key, new SingleOptionInput(300,
					options.stream().map(option -> new SingleOptionInput.Entry(
					option, Optional.of(labels.apply(option)),
					option.equals(value))).toList(), label, true)));
			return this;
		}
		/**
		 * Checkbox values are validated as byte tags in dispatchForm and read with getBoolean by
		 * the callbacks.
		 */
		Page check(String key, Component label, boolean value) {
			inputs.add(new Input(key, new BooleanInput(label, value,
					"true", "false")));
			return this;
		}
		/**
		 * Buttons with a tag consumer default to form buttons, so their submissions are validated.
		 */
		Page button(Component label, Consumer<CompoundTag> action) {
			return button(label, action, true);
		}
		/**
		 * Button ids are the button's position as a string ("0", "1", and so on). These cannot
		 * collide with the "close" and "back" ids that show gives the exit button.
		 */
		Page button(Component label, Consumer<CompoundTag> action, boolean form) {
			buttons.add(action(Integer.toString(buttons.size()), label, action,
					form));
			return this;
		}
		/**
		 * Registers the callback under id and builds a button whose payload carries this page's
		 * nonce and id. The label doubles as its tooltip, and the width is 170.
		 */
		ActionButton action(String id, Component label, Consumer<CompoundTag> action,
				boolean form) {
			callbacks.put(id, action);
			if (form) forms.add(id);
			CompoundTag payload = new CompoundTag();
			payload.putString("session", nonce);
			payload.putString("action", id);
			return new ActionButton(new CommonButtonData(label, Optional.of(label),
					170), Optional.of(new CustomAll(ACTION, Optional.of(payload))));
		}
		/**
		 * Navigation buttons are not forms: input values are not validated and the tag is ignored.
		 */
		Page button(String key, Runnable action) {
			return button(ui(p, key), ignored -> action.run(), false);
		}
		/**
		 * The order matters: navigation is updated before the dialog is built, so back and close
		 * behave according to the history that includes this view. The session is stored before
		 * the packet is sent.
		 */
		void show() {
			Navigation navigation = NAVIGATION.computeIfAbsent(p,
					ignored -> new Navigation());
			// A page reached with an empty history gets a home root under it, so back always has
			// somewhere to go.
			if (navigation.history.isEmpty() && !view.key().equals(List.of("home"))) {
				navigation.history.add(new View(List.of("home"),
						() -> home(p)));
			}
			navigation.show(view);
			boolean main = view.key().equals(List.of("home"));
			// The home page's exit button closes the menu; every other page's exit button goes
			// back one view.
			ActionButton exit = action(main ? "close" : "back",
					ui(p, main ? "close" : "back"), ignored -> {
			if (main) close(p);
			else back(p);
		}, false);
			// Queued feedback is consumed here, so it appears on exactly one page.
			List<Component> previousStatus = FEEDBACK.remove(p);
			if (previousStatus != null) {
				// Walking backwards while inserting at the front keeps the original order.
				// Example: feedback [a, b] over body [x] becomes [b, x] and then [a, b, x].
				for (int i = previousStatus.size() - 1; i >= 0; i--) {
					body.addFirst(new PlainMessage(ClaimMessages.localize(p,
							previousStatus.get(i)), 360));
				}
			}
			CommonDialogData common = new CommonDialogData(title, Optional.empty(),
					main, false, DialogAction.NONE, List.copyOf(body),
					List.copyOf(inputs));
			MultiActionDialog dialog = new MultiActionDialog(common, List.copyOf(buttons),
					Optional.of(exit), 2);
			// Copies are stored so the session no longer depends on this builder's mutable lists.
			// Storing it replaces the player's previous session, and it lapses 6000 ticks after
			// this show.
			SESSIONS.put(p, new Session(nonce,
					p.level().dimension().identifier().toString(),
					p.level().getServer().getTickCount() + 6000,
					Map.copyOf(callbacks), Set.copyOf(forms),
					List.copyOf(inputs), anchor, expected));
			p.connection.send(new ClientboundShowDialogPacket(Holder.direct(dialog)));
		}
	}
	/**
	 * Runs a console command as the player, queues its result as feedback, then redraws the given
	 * page as a return, so the history trims back to that page.
	 */
	private static void run(ServerPlayer p, List<String> command, Runnable back) {
		report(p, ClaimConsole.perform(p, command));
		returnTo(p, back);
	}
	/**
	 * Produces a mutable list ("area", area, values...) so callers such as invite and reset can
	 * append more arguments.
	 */
	private static List<String> areaArgs(String area, String... values) {
		ArrayList<String> args = new ArrayList<>(List.of("area", area));
		args.addAll(List.of(values));
		return args;
	}
	/**
	 * Resolves the area id and requires manage rights. Every area page calls this on each render,
	 * so losing rights turns the next click into input_invalid and a redraw of home.
	 */
	private static ClaimEntry area(ServerPlayer p, String area) {
		ClaimEntry c = ClaimConsole.resolveArea(p, area);
		if (c == null || !ClaimManager.get(p.level().getServer()).mayManage(p, c)) {
			throw new IllegalArgumentException();
		}
		return c;
	}
	/**
	 * An unnamed area is labelled with its owner's name. The role line uses the ui key role_<role
	 * name in lower case>.
	 */
	private static void areaInfo(Page page, ClaimEntry c) {
		ClaimManager manager = ClaimManager.get(page.p.level().getServer());
		page.line(ui(page.p, "area_menu_label", c.name.isBlank()
				? c.ownerName : c.name, c.dimension, c.x, c.z));
		page.line(ui(page.p, "area_status", c.ownerName,
				ui(page.p, "role_" + manager.role(page.p, c).name()
						.toLowerCase(Locale.ROOT)), manager.areaSize(c)));
	}
	/**
	 * Root of the menu. Its view key ("home") resets the navigation history on every show.
	 */
	public static void home(ServerPlayer p) {
		Page page = new Page(p, ui(p, "title"), "home", () -> home(p));
		page.line(ui(p, "home_hint"));
		ClaimManager manager = ClaimManager.get(p.level().getServer());
		page.line(ui(p, "home_status", manager.count(p.getUUID()),
				manager.loaderCount(p.getUUID())));
		page.button("chunks", () -> chunks(p, false));
		page.button("areas", () -> areas(p, 0, "", false));
		// The manage_here button appears only when the player stands in a claim they may manage,
		// and it captures that claim's area id at build time.
		ClaimEntry here = manager.at(p.level(), p.chunkPosition().x(),
				p.chunkPosition().z());
		if (here != null && manager.mayManage(p, here)) {
			page.button("manage_here", () -> areaHome(p, here.area));
		}
		page.button("selection", () -> selection(p));
		// The bank button is shown when either claim rent or loader rent is enabled.
		if (rentEnabled(p, ClaimRentType.CLAIMS) || rentEnabled(p, ClaimRentType.LOADERS)) page.button("bank", () -> rent(p));
		page.button("server_rules", () -> rights(p, "", "view", "", 0, ""));
		page.button("reservation", () -> reservation(p));
		if (ClaimManager.isAdmin(p)) page.button("admin", () -> admin(p));
		page.show();
	}
	/**
	 * Shows the output of "selection info", then offers buttons that run selection commands and
	 * return to this page.
	 */
	private static void selection(ServerPlayer p) {
		Page page = new Page(p, ui(p, "selection"), "selection",
				() -> selection(p));
		ClaimConsole.perform(p, List.of("selection", "info")).lines()
				.forEach(page::line);
		page.line(ui(p, "selection_hint"));
		for (String action : List.of("pos1", "pos2", "add", "remove")) {
			page.button(action, () -> run(p, List.of("selection", action),
					() -> selection(p)));
		}
		page.button("coordinates", () -> selectionCoordinates(p));
		page.button("clear", () -> run(p, List.of("selection", "clear"),
				() -> selection(p)));
		// use_selection is offered only when something is selected, which keeps available() from
		// being called on an empty target list from here.
		if (!ClaimConsole.selected(p).isEmpty()) {
			page.button("use_selection", () -> chunks(p, false, true));
		}
		page.button("chunks", () -> chunks(p, false));
		page.show();
	}
	/**
	 * Chunk coordinate inputs are prefilled with the player's current chunk and limited to 9
	 * characters. They are sent as command arguments, so ClaimConsole does the number parsing.
	 */
	private static void selectionCoordinates(ServerPlayer p) {
		Page page = new Page(p, ui(p, "coordinates"), "coordinates",
				() -> selectionCoordinates(p));
		page.line(ui(p, "coordinates_hint"));
		page.text("x", Component.literal("Chunk X"),
				Integer.toString(p.chunkPosition().x()), 9);
		page.text("z", Component.literal("Chunk Z"),
				Integer.toString(p.chunkPosition().z()), 9);
		for (String action : List.of("pos1", "pos2", "add", "remove")) {
			// Each action returns to the selection page, which is earlier in the history, so this
			// coordinates page drops out of it.
			page.button(ui(p, action), tag -> run(p, List.of("selection", action,
					str(tag, "x"), str(tag, "z")), () -> selection(p)));
		}
		page.show();
	}
	private static void chunks(ServerPlayer p, boolean server) {
		chunks(p, server, false);
	}
	/**
	 * The view key includes server and useSelection, so switching between current chunk and
	 * selection counts as a different screen. Non-admins asking for server claims get admin_only
	 * and are sent home.
	 */
	private static void chunks(ServerPlayer p, boolean server, boolean useSelection) {
		if (server && !ClaimManager.isAdmin(p)) {
			status(p, "admin_only");
			home(p);
			return;
		}
		Page page = new Page(p, ui(p, server ? "server_claims"
				: useSelection ? "use_selection" : "chunks"), "chunks",
				() -> chunks(p, server, useSelection), server, useSelection);
		page.line(ui(p, "chunk_status", p.chunkPosition().x(),
				p.chunkPosition().z(), ClaimConsole.selected(p).size()));
		ClaimManager manager = ClaimManager.get(p.level().getServer());
		ClaimEntry c = manager.at(p.level(), p.chunkPosition().x(),
				p.chunkPosition().z());
		if (!useSelection) {
			if (c == null) page.line(ui(p, "chunk_free"));
			else areaInfo(page, c);
		}
		// Targets are fixed when the page is built. A selection changed afterwards is not seen by
		// this page's buttons until it is redrawn.
		List<ChunkPos> targets = useSelection ? ClaimConsole.selected(p)
				: List.of(p.chunkPosition());
		page.line(ui(p, useSelection ? "selected_hint" : "current_hint"));
		boolean hasActions = false;
		// Offers one button per action that available() allows on every target, labelled by the
		// action name in lower case.
		for (ClaimOperations.Action action : ClaimOperations.Action.values()) {
			if (available(p, action, targets, server)) {
				hasActions = true;
				page.button(action.name().toLowerCase(Locale.ROOT), () -> {
				// A null from prepare means the operation could not be prepared, so the preview's
				// status is shown and the page is redrawn. Otherwise the pending operation is
				// confirmed on the next screen.
				if (ClaimOperations.prepare(p, action, targets, server) == null) {
				ClaimOperations.Preview preview = ClaimOperations.preview(p, action, targets,
						server);
				status(p, preview.status());
				chunks(p, server, useSelection);
				return;
				}
				confirmation(p, server, useSelection);
					});
			}
		}
		if (!hasActions) page.line(ui(p, "no_chunk_actions"));
		if (!useSelection && c != null && manager.mayManage(p, c)) {
			page.button("manage_here", () -> areaHome(p, c.area));
		}
		if (!useSelection && !ClaimConsole.selected(p).isEmpty()) {
			page.button("use_selection", () -> chunks(p, server, true));
		}
		if (useSelection) page.button("here", () -> chunks(p, server));
		page.button("nearby", () -> nearby(p, server, useSelection));
		page.button("selection", () -> selection(p));
		page.show();
	}
	/**
	 * An action is offered only if it applies to every target; an empty list offers nothing. CLAIM
	 * needs each chunk unclaimed. The other actions need each chunk claimed with matching
	 * server-ness. UNCLAIM then needs manager-level rights. The remaining actions need the
	 * player's own claim, and chunk loading enabled for that claim type; server claims may still
	 * UNLOAD when it is disabled. UNLOAD applies only to force-loaded chunks, and the others only
	 * to chunks that are not.
	 */
	private static boolean available(ServerPlayer p, ClaimOperations.Action action,
			List<ChunkPos> targets, boolean server) {
		if (targets.isEmpty()) return false;
		ClaimManager manager = ClaimManager.get(p.level().getServer());
		return targets.stream().allMatch(pos -> {
			ClaimEntry c = manager.at(p.level(), pos.x(), pos.z());
			if (action == ClaimOperations.Action.CLAIM) return c == null;
			if (c == null || c.isServerClaim() != server) return false;
			if (action == ClaimOperations.Action.UNCLAIM) {
				return manager.mayManageManagers(p, c);
			}
			return c.owner.equals(ClaimManager.owner(p, server).toString())
					&& (ClaimChunkLoading.enabledFor(server) || server
					&& action == ClaimOperations.Action.UNLOAD)
					&& c.forceLoaded() == (action == ClaimOperations.Action.UNLOAD);
		});
	}
	/**
	 * Shows the output of the "nearby" command. The view key carries the same flags as the chunks
	 * page it was opened from.
	 */
	private static void nearby(ServerPlayer p, boolean server, boolean useSelection) {
		Page page = new Page(p, ui(p, "nearby"), "nearby", () -> nearby(p,
				server, useSelection), server, useSelection);
		ClaimConsole.perform(p, List.of("nearby")).lines().forEach(page::line);
		page.show();
	}
	/**
	 * If no operation is pending, for example after back has cleared it, the chunks page is shown
	 * again.
	 */
	private static void confirmation(ServerPlayer p, boolean server, boolean useSelection) {
		ClaimOperations.Pending pending = ClaimOperations.pending(p);
		if (pending == null) {
			chunks(p, server, useSelection);
			return;
		}
		ClaimOperations.Preview preview = pending.preview();
		Page page = new Page(p, ui(p, "confirm"), "confirmation",
				() -> confirmation(p, server, useSelection), server,
				useSelection);
		page.line(ui(p, "quote",
				ui(p, pending.action().name().toLowerCase(Locale.ROOT)),
				pending.chunks().size(), pending.dimension(),
				preview.cost(), preview.payment().mode() == ClaimPayment.Mode.ITEM
				? preview.payment().itemId()
				: ui(p, preview.payment().mode().name()
				.toLowerCase(Locale.ROOT)), preview.after(),
				ClaimDuration.format(60L)));
		page.line(pending.chunks().toString());
		// Confirming sends the pending token back through the "confirm" command, then returns to
		// the chunks page with the same flags.
		page.button("confirm", () -> run(p, List.of("confirm",
				pending.token()), () -> chunks(p, server, useSelection)));
		page.show();
	}
	private static void reservation(ServerPlayer p) {
		Page page = new Page(p, ui(p, "reservation"), "reservation",
				() -> reservation(p));
		ClaimConsole.perform(p, List.of("reservation", "status")).lines()
				.forEach(page::line);
		page.button("refresh", () -> reservation(p));
		// The cancel button appears only while the player has reserved chunks pending.
		if (ClaimManager.get(p.level().getServer()).safety()
				.pendingChunks(p) > 0) {
			page.button("cancel_reservation", () -> run(p, List.of("reservation", "cancel"), () -> reservation(p)));
		}
		page.button("recovery", () -> recovery(p));
		page.show();
	}
	/**
	 * Shows rent recovery status. The claim bank is offered only while claim rent is enabled.
	 */
	private static void recovery(ServerPlayer p) {
		Page page = new Page(p, ui(p, "recovery"), "recovery",
				() -> recovery(p));
		ClaimManager.get(p.level().getServer()).rent().recoveryStatus(p)
				.forEach(page::line);
		page.line(ui(p, "recovery_hint"));
		if (rentEnabled(p, ClaimRentType.CLAIMS)) {
			page.button("bank", () -> rent(p, ClaimRentType.CLAIMS));
		}
		page.button("selection", () -> selection(p));
		page.show();
	}
	/**
	 * Opens claim rent when it is enabled, otherwise loader rent. rent(p, type) sends the player
	 * home if that type is disabled as well.
	 */
	private static void rent(ServerPlayer p) {
		rent(p, rentEnabled(p, ClaimRentType.CLAIMS)
				? ClaimRentType.CLAIMS : ClaimRentType.LOADERS);
	}
	private static boolean rentEnabled(ServerPlayer p, ClaimRentType type) {
		return ClaimManager.get(p.level().getServer()).rent(type).enabled();
	}
	private static void rent(ServerPlayer p, ClaimRentType type) {
		if (!rentEnabled(p, type)) {
			home(p);
			return;
		}
		// The rent configuration is captured when the page is built. A deposit made after the
		// configuration changed is refused with preview_changed instead of being charged under
		// terms the player did not see.
		var expected = ClaimRentConfig.current(type);
		Page page = new Page(p, ClaimMessages.text(p,
				"better_claim.rent.bank_title"), "rent",
				() -> rent(p, type));
		page.line(ClaimRentText.subtitle(
		rentEnabled(p, ClaimRentType.CLAIMS),
		rentEnabled(p, ClaimRentType.LOADERS)));
		page.line(ClaimRentText.hint(
		rentEnabled(p, ClaimRentType.CLAIMS),
		rentEnabled(p, ClaimRentType.LOADERS)));
		ClaimConsole.perform(p, type.loaders() ? List.of("rent", "loader", "status")
				: List.of("rent", "status")).lines()
				.forEach(page::line);
		// The deposit amount defaults to "1" and is limited to 6 characters. It is passed as text
		// to the rent command.
		page.text("amount", ui(p, "amount"), "1", 6);
		page.button(ui(p, "deposit"), tag -> {
			if (!ClaimRentConfig.current(type).equals(expected)) {
				status(p, "preview_changed");
				rent(p, type);
				return;
			}
			run(p, type.loaders()
					? List.of("rent", "loader", "deposit", str(tag, "amount"))
					: List.of("rent", "deposit", str(tag, "amount")),
					() -> rent(p, type));
		});
		if (rentEnabled(p, ClaimRentType.CLAIMS)) {
			page.button("claims", () -> rent(p, ClaimRentType.CLAIMS));
		}
		if (rentEnabled(p, ClaimRentType.LOADERS)) {
			page.button("loaders", () -> rent(p, ClaimRentType.LOADERS));
		}
		page.button("recovery", () -> recovery(p));
		page.button("refresh", () -> rent(p, type));
		page.show();
	}
	/**
	 * Lists claims matching query in pages of ClaimAreaActions.PAGE. A non-admin asking for server
	 * claims gets an exception, which a click turns into input_invalid.
	 */
	private static void areas(ServerPlayer p, int requested, String query,
			boolean server) {
		if (server && !ClaimManager.isAdmin(p)) throw new IllegalArgumentException();
		List<ClaimEntry> all = ClaimConsole.areas(p, server, query);
		// The requested page is clamped to the last page. An empty list yields page 0, and the
		// shown page count is at least 1.
		int current = Math.clamp(requested, 0, Math.max(0, (all.size() - 1) / ClaimAreaActions.PAGE));
		Page page = new Page(p, ui(p, "areas"), "areas",
				() -> areas(p, current, query, server), server);
		page.line(ui(p, "areas_status", current + 1,
				Math.max(1, (all.size() + ClaimAreaActions.PAGE - 1) / ClaimAreaActions.PAGE), all.size()));
		if (all.isEmpty()) {
			page.line(ui(p, query.isBlank() ? "areas_empty" : "search_empty"));
		}
		page.text("query", ui(p, "search"), query, 64);
		// The long cast keeps current times PAGE from overflowing int before skip.
		all.stream().skip(current * (long) ClaimAreaActions.PAGE).limit(ClaimAreaActions.PAGE).forEach(entry ->
				page.button(ui(p, "area_menu_label", entry.name.isBlank()
						? entry.ownerName : entry.name, entry.dimension,
						entry.x, entry.z), tag -> areaHome(p, entry.area),
						false));
		// Starting a search always goes back to page 0. The area buttons above are non-form, so
		// the search text is validated only for this button.
		page.button(ui(p, "search"), tag -> areas(p, 0, str(tag, "query"), server));
		if (current > 0) page.button("previous",
				() -> areas(p, current - 1, query, server));
		if ((current + 1) * ClaimAreaActions.PAGE < all.size()) page.button("next",
				() -> areas(p, current + 1, query, server));
		page.show();
	}
	/**
	 * Anchored to the claim, so any click here is rejected if the claim changed after the page was
	 * built.
	 */
	private static void areaHome(ServerPlayer p, String areaId) {
		ClaimEntry c = area(p, areaId);
		Page page = new Page(p, ui(p, "area"), c, "area",
				() -> areaHome(p, areaId), areaId);
		areaInfo(page, c);
		ClaimSafety safety = ClaimManager.get(p.level().getServer()).safety();
		// The PvP line appears only while the claim reports a positive number of PvP seconds.
		if (safety.pvpSeconds(c) > 0) page.line(ui(p, "pvp_status",
				safety.pvpTarget(c), ClaimDuration.format(safety.pvpSeconds(c))));
		page.text("name", ui(p, "name"), c.name, 64);
		page.button(ui(p, "save_name"), tag -> run(p,
				areaArgs(areaId, "name", str(tag, "name")),
				() -> areaHome(p, areaId)));
		page.button("members", () -> members(p, areaId, 0));
		page.button("visitor", () -> rights(p, areaId, "visitor", "", 0, ""));
		page.button("member", () -> rights(p, areaId, "member", "", 0, ""));
		page.button("rules", () -> rights(p, areaId, "rule", "", 0, ""));
		page.button("groups", () -> groups(p, areaId));
		page.button("welcome", () -> welcome(p, areaId));
		page.button("reset", () -> reset(p, areaId));
		// Returns to the area list of the same kind, server or player, as this claim.
		page.button("areas", () -> areas(p, 0, "", c.isServerClaim()));
		page.show();
	}
	/**
	 * Lists members 8 per page, with the page clamped the same way as in areas. Example: 17
	 * members give pages 0 to 2, and a request for page 5 shows page 2.
	 */
	private static void members(ServerPlayer p, String areaId, int requested) {
		ClaimEntry c = area(p, areaId);
		int current = Math.clamp(requested, 0, Math.max(0, (c.members.size() - 1) / 8));
		Page page = new Page(p, ui(p, "members"), c, "members",
				() -> members(p, areaId, current), areaId);
		c.members.stream().skip(current * 8L).limit(8).forEach(member -> {
		String name = ClaimManager.get(p.level().getServer()).playerName(member.id(), member.name());
		page.line(Component.literal(name + " · ")
				.append(ui(p, member.role().name().toLowerCase(Locale.ROOT))));
		// Managers get an untrust button only for players allowed to manage managers; other
		// members always get one.
		if (member.role() != ClaimRole.MANAGER
				|| ClaimManager.get(p.level().getServer()).mayManageManagers(p, c)) {
			page.button(ui(p, "untrust", name), tag -> run(p,
					areaArgs(areaId, "untrust", member.id()),
					() -> members(p, areaId, current)), false);
		}
		});
		page.button("invite_player", () -> invite(p, areaId, current));
		if (current > 0) page.button("previous",
				() -> members(p, areaId, current - 1));
		if ((current + 1) * 8 < c.members.size()) page.button("next",
				() -> members(p, areaId, current + 1));
		page.show();
	}
	/**
	 * Players with manager-level rights may invite managers and pick any group. Others may invite
	 * only members and only into groups they belong to themselves. A player with no policy entry
	 * sees no groups.
	 */
	private static void invite(ServerPlayer p, String areaId, int previousPage) {
		ClaimEntry c = area(p, areaId);
		Page page = new Page(p, ui(p, "invite_player"), c, "invite",
				() -> invite(p, areaId, previousPage), areaId);
		boolean isOwner = ClaimManager.get(p.level().getServer()).mayManageManagers(p, c);
		page.text("player", ui(p, "player"), "", 16);
		page.choice("role", ui(p, "role"), "member", isOwner
				? List.of("member", "manager") : List.of("member"));
		ClaimPolicy.Person person = c.policy.person(p.getStringUUID());
		List<ClaimPolicy.Group> groups = c.policy.groups().stream()
				.filter(group -> isOwner || person != null
				&& person.groups().contains(group.id())).toList();
		page.line(ui(p, "invite_groups_hint"));
		// Checkbox keys are indexes into the groups list captured here. The snapshot check in
		// dispatchForm compares the claim's policy too, so a changed policy stops the click before
		// the indexes are read.
		for (int i = 0; i < groups.size(); i++) {
			page.check("group_" + i, Component.literal(
					groups.get(i).name()), false);
		}
		// Command form: area <id> invite <player> <role> followed by the id of each checked group.
		// Afterwards it returns to the members page the invite was opened from.
		page.button(ui(p, "send_invite"), tag -> {
			List<String> command = areaArgs(areaId, "invite",
					str(tag, "player"), str(tag, "role"));
			for (int i = 0; i < groups.size(); i++) {
				if (tag.getBoolean("group_" + i).orElse(false)) {
					command.add(groups.get(i).id());
				}
			}
			run(p, command, () -> members(p, areaId, previousPage));
		});
		page.show();
	}
	/**
	 * A blank query keeps every key. Otherwise a key matches when the lower-cased query appears in
	 * the key, in its category, or in its localized label.
	 */
	private static List<String> keys(ServerPlayer p, boolean rules, String query) {
		List<String> all = ClaimPolicyValues.keys(rules);
		return all.stream().filter(key -> query.isBlank()
				|| key.contains(query.toLowerCase(Locale.ROOT))
				|| category(key, rules).contains(query.toLowerCase(Locale.ROOT))
				|| keyLabel(p, key, rules).getString()
				.toLowerCase(Locale.ROOT)
				.contains(query.toLowerCase(Locale.ROOT))).toList();
	}
	/**
	 * Keys containing ":" come from the addon registry. Built-in rules all fall under
	 * "environment", and built-in permissions take the category of their enum constant.
	 */
	private static String category(String key, boolean rules) {
		if (key.contains(":")) return ClaimAddonRegistry.get(key).category().key();
		return rules ? "environment" : ClaimPermission.valueOf(
				key.toUpperCase(Locale.ROOT)).category();
	}
	/**
	 * Addon labels use the addon's name in the client's language; built-in keys use
	 * better_claim.rule.* or better_claim.permission.* messages.
	 */
	private static Component keyLabel(ServerPlayer p, String key, boolean rules) {
		if (key.contains(":")) return Component.literal(ClaimAddonRegistry.get(key)
				.name().in(p.clientInformation().language()));
		return ClaimMessages.text(p, "better_claim." + (rules
				? "rule." : "permission.") + key);
	}
	private static ClaimServerRules.Setting serverSetting(ServerPlayer p, String key,
			boolean rules) {
		ClaimServerRules server = ClaimManager.get(p.level().getServer())
				.resolvedServerRules();
		return ClaimPolicyValues.setting(server, key, rules);
	}
	private static String saved(ClaimEntry c, String kind, String groupId,
			String key) {
		return ClaimPolicyValues.stored(c, kind, groupId, key);
	}
	/**
	 * kind selects the mode. "view" and "public_permission" are read-only server-wide lists with
	 * no claim. "admin_rule" and "admin_permission" edit server settings and need admin rights.
	 * "visitor", "member", "rule" and "group" edit one area. rules is true for rule, admin_rule
	 * and view.
	 */
	private static void rights(ServerPlayer p, String areaId, String kind,
			String groupId, int requested, String query) {
		boolean world = kind.equals("view") || kind.equals("public_permission");
		boolean admin = kind.startsWith("admin");
		boolean rules = kind.equals("rule") || kind.equals("admin_rule")
				|| kind.equals("view");
		if (admin && !ClaimManager.isAdmin(p)) throw new IllegalArgumentException();
		ClaimEntry c = world || admin ? null : area(p, areaId);
		List<String> all = keys(p, rules, query);
		// Shows 8 keys per page. The view key leaves out the page and query, so paging and
		// searching replace the current history entry.
		int current = Math.clamp(requested, 0, Math.max(0, (all.size() - 1) / 8));
		Page page = new Page(p, ui(p, world ? "server_rules"
				: kind.equals("visitor") || kind.equals("member") ? kind
				: rules ? "rules" : "rights"), c, "rights",
				() -> rights(p, areaId, kind, groupId, current, query),
				areaId, kind, groupId);
		page.line(ui(p, world ? "policies_hint" : "rights_hint"));
		page.text("query", ui(p, "search"), query, 64);
		if (all.isEmpty()) page.line(ui(p, "search_empty"));
		// Each key shows its label, its id, the claim's stored value ("-" without a claim) and the
		// server mode and default. An effective value, or "inherit" when null, is added when there
		// is a claim.
		for (String key : all.stream().skip(current * 8L).limit(8).toList()) {
			ClaimServerRules.Setting server = serverSetting(p, key, rules);
			page.line(ui(p, "right_status", keyLabel(p, key, rules), key,
					c == null ? "-" : ui(p, saved(c, kind, groupId, key)),
					ui(p, server.mode().name().toLowerCase(Locale.ROOT)),
					ui(p, Boolean.toString(server.defaultValue()))));
			if (c != null) page.line(ui(p, "effective", ui(p, Objects.toString(
					ClaimPolicyValues.effective(c, ClaimManager.get(
					p.level().getServer()).resolvedServerRules(), kind,
					groupId, key), "inherit"))));
			// An edit button is offered only outside the read-only lists, and for area kinds only
			// when the server leaves the key to owners.
			if (!world && (admin || server.mode() == ClaimServerRules.Mode.OWNER)) {
				page.button(keyLabel(p, key, rules), tag -> rightEdit(p, areaId, kind,
						groupId, key, current, query), false);
			}
		}
		// The read-only lists toggle between the server rule view and the public permission view.
		if (world) {
			page.button("permissions", () -> rights(p, "", kind.equals(
					"view") ? "public_permission" : "view", "", 0, ""));
		}
		page.button(ui(p, "search"), tag -> rights(p, areaId, kind, groupId, 0, str(tag, "query")));
		if (current > 0) page.button("previous",
				() -> rights(p, areaId, kind, groupId, current - 1, query));
		if ((current + 1) * 8 < all.size()) page.button("next",
				() -> rights(p, areaId, kind, groupId, current + 1, query));
		page.show();
	}
	/**
	 * Edits one key for the same kinds as rights. For area kinds, keys the server does not leave
	 * to owners get a read-only page with only the back button.
	 */
	private static void rightEdit(ServerPlayer p, String areaId, String kind,
			String groupId, String key, int returnPage, String query) {
		boolean admin = kind.startsWith("admin");
		boolean rules = kind.equals("rule") || kind.equals("admin_rule");
		if (admin && !ClaimManager.isAdmin(p)) throw new IllegalArgumentException();
		ClaimEntry c = admin ? null : area(p, areaId);
		ClaimServerRules.Setting server = serverSetting(p, key, rules);
		Page dialog = new Page(p, keyLabel(p, key, rules), c, "right_edit",
				() -> rightEdit(p, areaId, kind, groupId, key, returnPage, query),
				areaId, kind, groupId, key);
		dialog.line(ui(p, "right_status", keyLabel(p, key, rules), key,
				c == null ? "-" : ui(p, saved(c, kind, groupId, key)),
				ui(p, server.mode().name().toLowerCase(Locale.ROOT)),
				ui(p, Boolean.toString(server.defaultValue()))));
		if (c != null) dialog.line(ui(p, "effective", ui(p, Objects.toString(
				ClaimPolicyValues.effective(c, ClaimManager.get(
				p.level().getServer()).resolvedServerRules(), kind,
				groupId, key), "inherit"))));
		if (!admin && server.mode() != ClaimServerRules.Mode.OWNER) {
			dialog.line(ui(p, "fixed_policy"));
			dialog.show();
			return;
		}
		if (key.contains(":")) {
			dialog.line(ClaimAddonRegistry.get(key).description().in(p.clientInformation().language()));
		}
		// Admins choose the server mode (owner, allow or deny). Area editors choose true, false or
		// inherit, starting from the stored value.
		dialog.choice("value", ui(p, "value"), admin ? server.mode().name()
				.toLowerCase(Locale.ROOT) : saved(c, kind, groupId, key),
				admin ? List.of("owner", "allow", "deny") : List.of("true", "false", "inherit"));
		if (admin && rules) {
			dialog.check("default", ui(p, "default"), server.defaultValue());
		}
		// The server setting captured when the page was built must still match. Otherwise nothing
		// is saved and the list is redrawn with preview_changed.
		dialog.button(ui(p, "save"), tag -> {
			if (!serverSetting(p, key, rules).equals(server)) {
				status(p, "preview_changed");
				returnTo(p, () -> rights(p, areaId, kind, groupId, returnPage, query));
				return;
			}
			ClaimConsole.Result result;
			// The admin value is upper-cased to a mode name. Admin permission pages have no
			// default checkbox, so "default" is absent and reads as false.
			if (admin) {
				result = ClaimConsole.policy(p, null, rules
						? ClaimPolicyActionPayload.Action.ADMIN_SET
						: ClaimPolicyActionPayload.Action.ADMIN_PERMISSION,
						str(tag, "value").toUpperCase(Locale.ROOT), key,
						Boolean.toString(tag.getBoolean("default")
						.orElse(false)));
			} else {
				// The area is resolved again so the change goes to the current entry. Visitor and
				// member edits target the kind itself. Group edits target the group id, and rule
				// edits pass groupId, which is empty when reached from the area page.
				ClaimEntry target = area(p, areaId);
				result = ClaimConsole.policy(p, target, switch (kind) {
					case "rule" -> ClaimPolicyActionPayload.Action.RULE;
					case "group" -> ClaimPolicyActionPayload.Action.GROUP_RIGHT;
					default -> ClaimPolicyActionPayload.Action.BASE_RIGHT;
				}, kind.equals("visitor") || kind.equals("member")
						? kind : groupId, key,
						ClaimConsole.value(str(tag, "value")));
			}
			report(p, result);
			returnTo(p, () -> rights(p, areaId, kind, groupId, returnPage, query));
		});
		dialog.show();
	}
	/**
	 * Group buttons open a group and are non-form, so the name field is validated only for create
	 * (at most 24 characters).
	 */
	private static void groups(ServerPlayer p, String areaId) {
		ClaimEntry c = area(p, areaId);
		Page page = new Page(p, ui(p, "groups"), c, "groups",
				() -> groups(p, areaId), areaId);
		c.policy.groups().forEach(group -> page.button(Component.literal(
				group.name()), tag -> group(p, areaId, group.id()), false));
		page.text("name", ui(p, "name"), "", 24);
		page.button(ui(p, "create"), tag -> run(p, areaArgs(areaId, "group",
				"create", str(tag, "name")), () -> groups(p, areaId)));
		page.show();
	}
	/**
	 * An unknown group id throws, so a click leading here becomes input_invalid and a redraw of
	 * home.
	 */
	private static void group(ServerPlayer p, String areaId, String groupId) {
		ClaimEntry c = area(p, areaId);
		ClaimPolicy.Group group = Optional.ofNullable(c.policy.group(groupId))
				.orElseThrow(IllegalArgumentException::new);
		Page page = new Page(p, Component.literal(group.name()), c, "group",
				() -> group(p, areaId, groupId), areaId, groupId);
		c.policy.people().stream().filter(person ->
				person.groups().contains(groupId)).forEach(person ->
				page.line(person.name()));
		page.text("name", ui(p, "name"), group.name(), 24);
		page.text("player", ui(p, "player"), "", 64);
		page.button(ui(p, "rename"), tag -> run(p, areaArgs(areaId, "group",
				groupId, "rename", str(tag, "name")), () -> group(p, areaId,
				groupId)));
		page.button(ui(p, "add_player"), tag -> run(p, areaArgs(areaId,
				"group", groupId, "add", str(tag, "player")),
				() -> group(p, areaId, groupId)));
		page.button(ui(p, "remove_player"), tag -> run(p, areaArgs(areaId,
				"group", groupId, "remove", str(tag, "player")),
				() -> group(p, areaId, groupId)));
		page.button("rights", () -> rights(p, areaId, "group", groupId, 0, ""));
		// Deletion first goes through the ask page. On confirm it returns to the groups list,
		// which trims both the ask and group pages from the history.
		page.button("delete", () -> ask(p, c, () -> run(p, areaArgs(areaId,
				"group", groupId, "delete", "confirm"),
				() -> groups(p, areaId))));
		page.show();
	}
	/**
	 * The toggle's label and command are the opposite of the welcome title's current state, as
	 * read when the page was built.
	 */
	private static void welcome(ServerPlayer p, String areaId) {
		ClaimEntry c = area(p, areaId);
		Page page = new Page(p, ui(p, "welcome"), c, "welcome",
				() -> welcome(p, areaId), areaId);
		ClaimConsole.perform(p, areaArgs(areaId, "welcome", "info")).lines().forEach(page::line);
		page.button(ui(p, c.entryTitleEnabled ? "off" : "on"), ignored -> run(p,
				areaArgs(areaId, "welcome", c.entryTitleEnabled ? "off" : "on"),
				() -> welcome(p, areaId)));
		page.button("title_text", () -> welcomeLine(p, areaId, false));
		page.button("subtitle_text", () -> welcomeLine(p, areaId, true));
		page.show();
	}
	/**
	 * Edits the welcome title or subtitle: text of up to 64 or 96 characters, an RGB color and a
	 * font.
	 */
	private static void welcomeLine(ServerPlayer p, String areaId, boolean subtitle) {
		ClaimEntry c = area(p, areaId);
		ClaimTextStyle style = subtitle ? c.welcomeStyle.subtitle()
				: c.welcomeStyle.title();
		Page page = new Page(p, ui(p, subtitle ? "subtitle_text" : "title_text"),
				c, "welcome_line", () -> welcomeLine(p, areaId, subtitle),
				areaId, subtitle);
		page.text("text", ui(p, "text"), subtitle ? c.entrySubtitle : c.entryTitle,
				subtitle ? 96 : 64);
		// The color is prefilled as "#" plus six hex digits; for example, 0xFF8800 becomes
		// "#FF8800", which fits the limit of 7.
		page.text("color", ui(p, "color"), String.format(Locale.ROOT,
				"#%06X", style.color()), 7);
		page.text("font", ui(p, "font"), style.font(), 128);
		page.line(ui(p, "font_hint"));
		page.button(ui(p, "save"), tag -> {
			String color = str(tag, "color");
			// Accepts six hex digits with an optional leading "#"; for example, "ff8800" parses to
			// 16746496. Anything else throws and is reported as input_invalid.
			if (!color.matches("#?[0-9a-fA-F]{6}")) throw new IllegalArgumentException();
			ClaimTextStyle next = new ClaimTextStyle(
					Integer.parseInt(color.replace("#", ""), 16),
					str(tag, "font"));
			// The one-element array lets the callback hand back its result. The status is read
			// right after the call, so this relies on processWelcome invoking the callback before
			// it returns.
			ClaimAreaSnapshotPayload[] response = new ClaimAreaSnapshotPayload[1];
			ClaimEntry current = area(p, areaId);
			ClaimAreaActions.processWelcome(p, new ClaimWelcomeActionPayload(0,
					current.dimension, current.x, current.z, current.area,
					subtitle, str(tag, "text"), next),
					result -> response[0] = result);
			status(p, response[0].status());
			returnTo(p, () -> welcome(p, areaId));
		});
		page.show();
	}
	/**
	 * Only players allowed to manage managers get the checkboxes for also resetting groups and
	 * people. For others the keys are absent and read as false.
	 */
	private static void reset(ServerPlayer p, String areaId) {
		ClaimEntry c = area(p, areaId);
		Page page = new Page(p, ui(p, "reset"), c, "reset",
				() -> reset(p, areaId), areaId);
		page.line(ui(p, "reset_hint"));
		if (ClaimManager.get(p.level().getServer()).mayManageManagers(p, c)) {
			page.check("groups", ui(p, "groups"), false);
			page.check("people", ui(p, "people"), false);
		}
		page.button(ui(p, "confirm"), tag -> {
			// Builds the command area <id> reset, then the optional groups and people words, then
			// confirm.
			ArrayList<String> command = new ArrayList<>(areaArgs(areaId, "reset"));
			if (tag.getBoolean("groups").orElse(false)) command.add("groups");
			if (tag.getBoolean("people").orElse(false)) command.add("people");
			command.add("confirm");
			run(p, command, () -> areaHome(p, areaId));
		});
		page.show();
	}
	/**
	 * Generic confirmation page. With a null claim, as in the admin reset, there is no anchor
	 * check. Its key is just "ask", so one ask replaces another on top of the history.
	 */
	private static void ask(ServerPlayer p, ClaimEntry c, Runnable confirmed) {
		Page page = new Page(p, ui(p, "confirm"), c, "ask",
				() -> ask(p, c, confirmed));
		page.line(ui(p, "delete_hint"));
		page.button("confirm", confirmed);
		page.show();
	}
	/**
	 * Entry point for server administration. Non-admins get admin_only and are sent home rather
	 * than given an exception.
	 */
	public static void admin(ServerPlayer p) {
		if (!ClaimManager.isAdmin(p)) {
			status(p, "admin_only");
			home(p);
			return;
		}
		Page page = new Page(p, ui(p, "admin"), "admin",
				() -> admin(p));
		page.button("config", () -> config(p, 0));
		page.button("rent", () -> rentAdmin(p));
		page.button("permissions", () -> rights(p, "", "admin_permission", "", 0, ""));
		page.button("rules", () -> rights(p, "", "admin_rule", "", 0, ""));
		page.button("server_claims", () -> chunks(p, true));
		page.button("server_areas", () -> areas(p, 0, "", true));
		page.button("reset", () -> ask(p, null, () -> run(p,
				List.of("admin", "reset", "confirm"), () -> admin(p))));
		page.show();
	}
	private static void rentAdmin(ServerPlayer p) {
		rentAdmin(p, ClaimRentType.CLAIMS);
	}
	/**
	 * Edits claim or loader rent settings depending on type; non-admins get an exception. The
	 * current configuration is captured as the expected state for save.
	 */
	public static void rentAdmin(ServerPlayer p, ClaimRentType type) {
		if (!ClaimManager.isAdmin(p)) throw new IllegalArgumentException();
		var expected = ClaimRentConfig.current(type);
		var settings = expected.settings();
		Page page = new Page(p, ClaimMessages.text(p, type.text("title")),
				"rent_admin", () -> rentAdmin(p, type));
		page.line(Component.translatable(type.loaders()
				? "better_claim.admin.loader_rent_help"
				: "better_claim.admin.rent_help"));
		page.line(Component.translatable("better_claim.admin.rent_change_help"));
		page.check("enabled", ClaimMessages.text(p,
				type.loaders() ? "better_claim.admin.loader_rent_enabled"
				: "better_claim.admin.rent_enabled"), expected.enabled());
		page.choice("payment", ClaimMessages.text(p, "better_claim.admin.payment"),
				settings.mode().name().toLowerCase(Locale.ROOT),
				List.of("free", "xp", "item"));
		page.text("item", ClaimMessages.text(p, "better_claim.admin.item"),
				settings.item(), 256);
		page.text("cost", ClaimMessages.text(p,
				type.loaders() ? "better_claim.admin.loader_rent_cost"
				: "better_claim.admin.rent_cost"),
				Integer.toString(settings.cost()), 6);
		page.text("interval", ClaimMessages.text(p,
				"better_claim.admin.rent_interval"),
				Integer.toString(settings.intervalSeconds()), 8);
		page.text("grace", ClaimMessages.text(p, "better_claim.admin.rent_grace"),
				Integer.toString(settings.graceSeconds()), 8);
		if (!type.loaders()) {
			page.text("recovery", ClaimMessages.text(p,
					"better_claim.admin.rent_recovery"),
					Integer.toString(expected.recoverySeconds()), 8);
			page.line(Component.translatable("better_claim.rent.recovery_period",
					ClaimDuration.format(expected.recoverySeconds())));
		}
		page.line(Component.translatable("better_claim.rent.rate",
				settings.cost(), ClaimDuration.format(
				settings.intervalSeconds())));
		page.line(Component.translatable("better_claim.rent.grace_policy",
				ClaimDuration.format(settings.graceSeconds())));
		// A configuration changed after the page was built is refused with preview_changed.
		// Otherwise every field is written back under the type's key prefix, in insertion order.
		// Only claim rent has a recovery period.
		page.button(ui(p, "save"), tag -> {
			if (!ClaimRentConfig.current(type).equals(expected)) {
				status(p, "preview_changed");
				rentAdmin(p, type);
				return;
			}
			LinkedHashMap<String, String> updates = new LinkedHashMap<>();
			updates.put(type.enabledKey(), Boolean.toString(tag
					.getBoolean("enabled").orElse(false)));
			updates.put(type.configPrefix() + "Payment", str(tag, "payment"));
			updates.put(type.configPrefix() + "Item", str(tag, "item"));
			updates.put(type.configPrefix() + "CostPerChunk", str(tag, "cost"));
			updates.put(type.configPrefix() + "IntervalSeconds", str(tag, "interval"));
			updates.put(type.configPrefix() + "GraceSeconds", str(tag, "grace"));
			if (!type.loaders()) updates.put("claimRentRecoverySeconds", str(tag, "recovery"));
			status(p, ClaimAdminConfig.apply(p, updates));
			rentAdmin(p, type);
		});
		page.button("claims", () -> rentAdmin(p, ClaimRentType.CLAIMS));
		page.button("loaders", () -> rentAdmin(p, ClaimRentType.LOADERS));
		page.show();
	}
	/**
	 * Lists the admin settings 8 per page as key = value buttons. An empty list gives (0 - 1) / 8
	 * = 0, so the clamp still has a valid range.
	 */
	private static void config(ServerPlayer p, int requested) {
		if (!ClaimManager.isAdmin(p)) throw new IllegalArgumentException();
		List<ClaimAdminConfig.Setting> settings = ClaimAdminConfig.settings();
		int current = Math.clamp(requested, 0, (settings.size() - 1) / 8);
		Page page = new Page(p, ui(p, "config"), "config",
				() -> config(p, current));
		settings.stream().skip(current * 8L).limit(8).forEach(setting ->
				page.button(Component.literal(setting.key() + " = "
						+ setting.value().get()), tag -> configEdit(p,
						setting.key(), current)));
		if (current > 0) page.button("previous", () -> config(p, current - 1));
		if ((current + 1) * 8 < settings.size()) page.button("next",
				() -> config(p, current + 1));
		page.show();
	}
	/**
	 * The input fits the current value's type: a true/false choice for booleans, a free/xp/item
	 * choice for payment modes, and free text of up to 256 characters otherwise. Integers also
	 * show their allowed range.
	 */
	private static void configEdit(ServerPlayer p, String key, int returnPage) {
		if (!ClaimManager.isAdmin(p)) throw new IllegalArgumentException();
		ClaimAdminConfig.Setting setting = ClaimAdminConfig.setting(key);
		Object expected = setting.value().get();
		Page page = new Page(p, Component.literal(key), "config_edit",
				() -> configEdit(p, key, returnPage), key);
		if (expected instanceof Boolean) {
			page.choice("value", ui(p, "value"), expected.toString(),
					List.of("true", "false"));
		} else if (expected instanceof ClaimPayment.Mode) {
			page.choice("value", ui(p, "value"), expected.toString()
					.toLowerCase(Locale.ROOT), List.of("free", "xp", "item"));
		} else {
			page.text("value", ui(p, "value"), expected.toString(), 256);
		}
		if (expected instanceof Integer) {
			page.line(ui(p, "range", setting.min(), setting.max()));
		}
		// Saving applies the value only if the setting still equals the value shown. Either way it
		// returns to the config page the editor was opened from.
		page.button(ui(p, "save"), tag -> {
			if (!setting.value().get().equals(expected)) {
				status(p, "preview_changed");
			} else {
				status(p, ClaimAdminConfig.apply(p, Map.of(key, str(tag, "value"))));
			}
			returnTo(p, () -> config(p, returnPage));
		});
		page.show();
	}
	/**
	 * Drops the menu state of every player at once.
	 */
	public static void clearAll() {
		SESSIONS.clear(); NAVIGATION.clear(); RATES.clear(); FEEDBACK.clear();
	}
}
