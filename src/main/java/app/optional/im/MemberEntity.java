/*
 * Plain holder of one conversation member's uid, role and alias, keyed by conversation id.
 */
package app.optional.im;

public class MemberEntity {
    public String conversationId;
    public long uid;
    public int role;
    public String alias;

    public String getConversationId() {
        return conversationId;
    }
}
