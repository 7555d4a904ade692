package com.wellaren.entity.forum;

/** A forum's statistics; a null one is not shown. */
public final class ForumStatistics {
    /**
     * Each count is null when the server sent none or sent JSON null.
     */
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
