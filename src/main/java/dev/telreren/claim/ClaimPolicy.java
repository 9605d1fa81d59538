/*
 * Owner overrides for one area are held as five immutable collections, and every mutator returns a
 * new policy built through put and replace. The read side resolves a right with inherited, which
 * walks the ClaimPermission fallback chain. The personal method layers a player's own values over
 * their groups' values. The reset method consults configurable against the server rules so that
 * server-fixed overrides survive. The codec and the buffer format (write/read) carry the same five
 * parts, and the buffer methods must keep the same field order.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Owner overrides of one area: rule values, base rights of visitors and members, groups and people. Keys are
 * builtin rule/permission keys or addon ids; an absent key inherits. Immutable: every change returns a copy.
 */
public record ClaimPolicy(Map<String, Boolean> rules, Map<String, Boolean> visitors, Map<String, Boolean> members,
        List<Group> groups, List<Person> people) {
    /**
     * Holds nothing, so every lookup inherits; ClaimEntry starts with this policy.
     */
    public static final ClaimPolicy EMPTY = new ClaimPolicy(Map.of(), Map.of(), Map.of(), List.of(), List.of());
    /**
     * Every field uses fieldOf rather than optionalFieldOf, so data missing any of the five fails
     * to decode.
     */
    public static final Codec<ClaimPolicy> CODEC = RecordCodecBuilder.create(i -> i.group(
            Group.RIGHTS.fieldOf("rules").forGetter(ClaimPolicy::rules),
            Group.RIGHTS.fieldOf("visitors").forGetter(ClaimPolicy::visitors),
            Group.RIGHTS.fieldOf("members").forGetter(ClaimPolicy::members),
            Group.CODEC.listOf().fieldOf("groups").forGetter(ClaimPolicy::groups),
            Person.CODEC.listOf().fieldOf("people").forGetter(ClaimPolicy::people)
    ).apply(i, ClaimPolicy::new));

    /**
     * Map.copyOf and List.copyOf reject null keys, values and elements, so an override is cleared
     * by removing its key (put with null), never by storing null.
     */
    public ClaimPolicy {
        rules = Map.copyOf(rules);
        visitors = Map.copyOf(visitors);
        members = Map.copyOf(members);
        groups = List.copyOf(groups);
        people = List.copyOf(people);
    }

    /** A named set of rights that people of the area can be put in. */
    public record Group(String id, String name, Map<String, Boolean> rights) {
        /**
         * Shared by the rules, visitors and members maps and by each group's and person's rights.
         */
        static final Codec<Map<String, Boolean>> RIGHTS = Codec.unboundedMap(Codec.STRING, Codec.BOOL);
        public static final Codec<Group> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Group::id),
                Codec.STRING.fieldOf("name").forGetter(Group::name),
                RIGHTS.fieldOf("rights").forGetter(Group::rights)
        ).apply(i, Group::new));

        public Group {
            rights = Map.copyOf(rights);
        }

        /**
         * A null value removes the key, and the group then inherits that right again.
         */
        public Group right(String key, Boolean value) { return new Group(id, name, put(rights, key, value)); }
    }

    /** One player's group memberships and personal rights in the area. */
    public record Person(String id, String name, List<String> groups, Map<String, Boolean> rights) {
        public static final Codec<Person> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Person::id),
                Codec.STRING.fieldOf("name").forGetter(Person::name),
                Codec.STRING.listOf().fieldOf("groups").forGetter(Person::groups),
                Group.RIGHTS.fieldOf("rights").forGetter(Person::rights)
        ).apply(i, Person::new));

        public Person {
            groups = List.copyOf(groups);
            rights = Map.copyOf(rights);
        }

        public Person right(String key, Boolean value) { return new Person(id, name, groups, put(rights, key, value)); }

        /**
         * The id is removed before any add, so it never appears twice; for groups [a, b],
         * group("a", true) gives [b, a].
         */
        public Person group(String groupId, boolean member) {
            List<String> next = new ArrayList<>(groups);
            next.remove(groupId);
            if (member) next.add(groupId);
            return new Person(id, name, next, rights);
        }
    }

    /**
     * Linear scan that returns the first match, or null when no group has the id; person() works
     * the same way.
     */
    public Group group(String id) {
        for (Group group : groups) if (group.id().equals(id)) return group;
        return null;
    }

    public Person person(String id) {
        for (Person person : people) if (person.id().equals(id)) return person;
        return null;
    }

    public ClaimPolicy rule(String key, Boolean value) {
        return new ClaimPolicy(put(rules, key, value), visitors, members, groups, people);
    }

    /**
     * The member flag selects which base map is changed: true for members, false for visitors.
     */
    public ClaimPolicy base(boolean member, String key, Boolean enabled) {
        return member ? new ClaimPolicy(rules, visitors, put(members, key, enabled), groups, people)
                : new ClaimPolicy(rules, put(visitors, key, enabled), members, groups, people);
    }

    /** Replaces the group with the same id, or appends it. */
    public ClaimPolicy withGroup(Group group) {
        return new ClaimPolicy(rules, visitors, members, replace(groups, group, Group::id), people);
    }

    /**
     * Also strips the id from every person's memberships, so the remaining people point only at
     * groups that still exist.
     */
    public ClaimPolicy withoutGroup(String id) {
        return new ClaimPolicy(rules, visitors, members, groups.stream().filter(g -> !g.id().equals(id)).toList(),
                people.stream().map(p -> p.group(id, false)).toList());
    }

    /** Replaces the person with the same id, or appends them. */
    public ClaimPolicy withPerson(Person person) {
        return new ClaimPolicy(rules, visitors, members, groups, replace(people, person, Person::id));
    }

    public ClaimPolicy withoutPerson(String id) {
        return new ClaimPolicy(rules, visitors, members, groups, people.stream().filter(p -> !p.id().equals(id)).toList());
    }

    /** Drops the entries of these members that hold neither groups nor rights: their role already says it all. */
    public ClaimPolicy withoutEmptyMembers(List<ClaimEntry.Member> members) {
        // Only ids of role members count; a person entry for someone outside the list is kept even
        // when empty.
        Set<String> ids = members.stream().map(ClaimEntry.Member::id).collect(Collectors.toSet());
        return new ClaimPolicy(rules, visitors, this.members, groups, people.stream()
                .filter(p -> !ids.contains(p.id()) || !p.groups().isEmpty() || !p.rights().isEmpty()).toList());
    }

    /**
     * Clears every override the owner may set under the server rules (fixed ones stay); with {@code groups} the
     * groups go, with {@code people} the people's memberships and configurable personal rights.
     */
    public ClaimPolicy reset(ClaimServerRules server, boolean groups, boolean people) {
        // Clearing groups also clears every membership, because those would name removed groups.
        // For example, with groups true and people false, people keep their personal rights but
        // lose their groups.
        return new ClaimPolicy(fixed(server, rules, true), fixed(server, visitors, false), fixed(server, members, false),
                groups ? List.of() : this.groups,
                this.people.stream().map(p -> new Person(p.id(), p.name(), groups || people ? List.of() : p.groups(),
                        people ? fixed(server, p.rights(), false) : p.rights())).toList());
    }

    /** Value of the right or, failing that, of the first parent right that has one; null when none has. */
    public static Boolean inherited(Map<String, Boolean> rights, ClaimPermission right) {
        // For FERTILIZE the walk checks fertilize, then plant, then place; with only place=false
        // set, the result is false.
        for (ClaimPermission current = right; current != null; current = current.fallback()) {
            Boolean value = rights.get(current.key());
            if (value != null) return value;
        }
        return null;
    }

    /** The person's own value, else their groups' (a denial wins); null when neither decides. */
    public Boolean personal(String actorId, Function<Map<String, Boolean>, Boolean> value) {
        Person person = person(actorId);
        if (person == null) return null;
        // An explicit personal value, true or false, wins over any group.
        Boolean own = value.apply(person.rights());
        if (own != null) return own;
        Boolean allowed = null;
        // Group ids with no matching group are skipped.
        for (String id : person.groups()) {
            Group group = group(id);
            Boolean v = group == null ? null : value.apply(group.rights());
            // A denial from any group ends the search, whatever order the groups are listed in;
            // with g1 allowing and g2 denying, the result is false.
            if (Boolean.FALSE.equals(v)) return false;
            if (v != null) allowed = true;
        }
        // Stays null when no group decides, which makes ClaimEntry fall back to the role's base
        // right.
        return allowed;
    }

    /**
     * Field order must match read exactly; ids, names and group ids are limited to 64 characters,
     * and map keys to 128.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        write(buf, rules);
        write(buf, visitors);
        write(buf, members);
        buf.writeVarInt(groups.size());
        for (Group group : groups) {
            buf.writeUtf(group.id(), 64);
            buf.writeUtf(group.name(), 64);
            write(buf, group.rights());
        }
        buf.writeVarInt(people.size());
        for (Person person : people) {
            buf.writeUtf(person.id(), 64);
            buf.writeUtf(person.name(), 64);
            buf.writeVarInt(person.groups().size());
            for (String group : person.groups()) buf.writeUtf(group, 64);
            write(buf, person.rights());
        }
    }

    public static ClaimPolicy read(RegistryFriendlyByteBuf buf) {
        // Java evaluates initializers left to right, so the three maps are read in the order
        // rules, visitors, members, matching write.
        Map<String, Boolean> rules = rights(buf), visitors = rights(buf), members = rights(buf);
        List<Group> groups = new ArrayList<>();
        // Arguments are evaluated left to right, so id, name and rights are read in their written
        // order.
        for (int i = buf.readVarInt(); i > 0; i--) groups.add(new Group(buf.readUtf(64), buf.readUtf(64), rights(buf)));
        List<Person> people = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            // Memberships are read after id and name and before rights, mirroring write.
            String id = buf.readUtf(64), name = buf.readUtf(64);
            List<String> memberships = new ArrayList<>();
            for (int j = buf.readVarInt(); j > 0; j--) memberships.add(buf.readUtf(64));
            people.add(new Person(id, name, memberships, rights(buf)));
        }
        return new ClaimPolicy(rules, visitors, members, groups, people);
    }

    private static void write(RegistryFriendlyByteBuf buf, Map<String, Boolean> rights) {
        buf.writeVarInt(rights.size());
        rights.forEach((key, value) -> {
            buf.writeUtf(key, 128);
            buf.writeBoolean(value);
        });
    }

    private static Map<String, Boolean> rights(RegistryFriendlyByteBuf buf) {
        Map<String, Boolean> rights = new HashMap<>();
        // If a key arrives twice, the later value replaces the earlier one.
        for (int i = buf.readVarInt(); i > 0; i--) rights.put(buf.readUtf(128), buf.readBoolean());
        return rights;
    }

    private static Map<String, Boolean> put(Map<String, Boolean> rights, String key, Boolean value) {
        Map<String, Boolean> copy = new HashMap<>(rights);
        if (value == null) copy.remove(key);
        else copy.put(key, value);
        return copy;
    }

    /**
     * Only the first element with a matching id is replaced; when none matches, the value is
     * appended, so order is kept.
     */
    private static <T> List<T> replace(List<T> list, T value, Function<T, String> id) {
        List<T> copy = new ArrayList<>(list);
        for (int i = 0; i < copy.size(); i++) {
            if (id.apply(copy.get(i)).equals(id.apply(value))) {
                copy.set(i, value);
                return copy;
            }
        }
        copy.add(value);
        return copy;
    }

    /** The overrides the server has fixed, which a reset keeps. */
    private static Map<String, Boolean> fixed(ClaimServerRules server, Map<String, Boolean> values, boolean rule) {
        Map<String, Boolean> kept = new HashMap<>(values);
        // Keeps only keys that configurable reports as FALSE, meaning the server has fixed them.
        // Keys the owner may set (TRUE) and keys naming nothing (null) are dropped; for example, a
        // stale unknown key disappears on reset.
        kept.keySet().removeIf(key -> !Boolean.FALSE.equals(configurable(server, key, rule)));
        return kept;
    }

    /** Whether the owner may set the rule (rule) or right under the server rules; null when the key names none. */
    public static Boolean configurable(ClaimServerRules server, String key, boolean rule) {
        // Addon ids are looked up first. An addon key of the other kind (a permission asked as a
        // rule, or the reverse) yields null.
        ClaimAddonSetting addon = ClaimAddonRegistry.get(key);
        if (addon != null) return addon.kind() == (rule ? ClaimAddonSetting.Kind.RULE
                : ClaimAddonSetting.Kind.PERMISSION) ? server.configurable(addon) : null;
        try {
            // A builtin key is matched by upper-casing it, so chorus_fruit resolves to
            // CHORUS_FRUIT.
            String name = key.toUpperCase(Locale.ROOT);
            return rule ? server.configurable(ClaimRule.valueOf(name)) : server.configurable(ClaimPermission.valueOf(name));
        } catch (IllegalArgumentException unknown) {
            // Enum valueOf throws IllegalArgumentException for a name it lacks, and that is
            // reported here as an unknown key.
            return null;
        }
    }
}
