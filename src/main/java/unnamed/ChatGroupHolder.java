/*
 * Keeps a reference to one ChatGroup, given at construction.
 */
package unnamed;

public final class ChatGroupHolder {
	
	private ChatGroup group;
	
	public ChatGroupHolder(ChatGroup group) {
		this.group = group;
	}
}
