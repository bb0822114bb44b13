/*
 * Has only a constructor that takes a ChatGroup and has an empty body.
 */
package unnamed;

public final class GroupInitializer {

    public GroupInitializer(ChatGroup group) {
    }
}
