/*
 * Keeps the app's in-memory state in one serializable object: the current user, several content
 * lists, a shopping cart, a follow manager and a local cache. The constructor calls clear() first,
 * so every list, the cart and the follow manager exist from the start. clear() puts all of these
 * back to empty except the cache. Getters return the live objects, so callers change the model
 * directly. Most list setters take a copy, but the journal story and shop setters keep the
 * caller's list.
 */
package com.selmetec.mookieapp.model;

import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.ExploreSection;
import com.selmetec.mookieapp.model.data.Message;
import com.selmetec.mookieapp.model.data.Story;
import com.selmetec.mookieapp.model.data.User;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.model.data.store.StoreShoppingCart;
import com.selmetec.mookieapp.ui.main.ExploreListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MookieAppModel implements Serializable {

    /**
     * clear() never touches this field, so the cache object survives a reset of the rest of the
     * model.
     */
    private LocalCache cache;
    private User user;
    private List<Message> messageList;
    private List<Article> articleList;
    private List<Story> followingStoryList;
    private List<ExploreListItem> exploreItemList;
    private List<ExploreSection> exploreSectionList;
    private List<Story> exploreStoryList;
    private List<Story> journalStoryList;
    private List<StoreProduct> shopArticleList;
    private StoreShoppingCart shoppingCart;
    private FollowManager followManager;

    /**
     * The cache is set only here, after clear() has created the empty lists, cart and follow
     * manager, because clear() leaves the cache alone.
     */
    public MookieAppModel() {
        clear();
        setCache(new LocalCache());
    }

    /**
     * Drops the user and replaces each list, the cart and the follow manager with new empty
     * instances. Lists handed out earlier by the getters are not emptied, so callers still holding
     * them keep seeing the old contents.
     */
    public void clear() {
        setUser(null);
        setMessageList(new ArrayList<Message>());
        setArticleList(new ArrayList<Article>());
        setFollowingStoryList(new ArrayList<Story>());
        setExploreStoryList(new ArrayList<Story>());
        setExploreItemList(new ArrayList<ExploreListItem>());
        setExploreSectionList(new ArrayList<ExploreSection>());
        setJournalStoryList(new ArrayList<Story>());
        setShopArticleList(new ArrayList<StoreProduct>());
        setShoppingCart(new StoreShoppingCart());
        setFollowManager(new FollowManager());
    }

    public void setCache(LocalCache cache) {
        this.cache = cache;
    }

    public LocalCache getCache() {
        return cache;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the model's own list, not a copy; adding to or removing from it changes the model,
     * and the other list getters behave the same way.
     */
    public List<Message> getMessageList() {
        return messageList;
    }

    /**
     * Copies the given list into a new ArrayList, so later changes to the caller's list don't
     * reach the model; a null argument throws NullPointerException from the ArrayList constructor.
     * The article, following story, explore item, explore section and explore story setters work
     * the same way.
     */
    public void setMessageList(List<Message> messageList) {
        this.messageList = new ArrayList<Message>(messageList);
    }

    public List<Article> getArticleList() {
        return articleList;
    }

    public void setArticleList(List<Article> articleList) {
        this.articleList = new ArrayList<Article>(articleList);
    }

    public List<Story> getJournalStoryList() {
        return journalStoryList;
    }

    /**
     * Stores the given list itself rather than a copy, so the caller and the model share one list;
     * null is accepted here and then returned by the getter.
     */
    public void setJournalStoryList(List<Story> journalStoryList) {
        this.journalStoryList = journalStoryList;
    }

    public List<Story> getFollowingStoryList() {
        return followingStoryList;
    }

    public void setFollowingStoryList(List<Story> followingStoryList) {
        this.followingStoryList = new ArrayList<Story>(followingStoryList);
    }

    public List<ExploreListItem> getExploreItemList() {
        return exploreItemList;
    }

    public void setExploreItemList(List<ExploreListItem> exploreItemList) {
        this.exploreItemList = new ArrayList<ExploreListItem>(exploreItemList);
    }

    public List<ExploreSection> getExploreSectionList() {
        return exploreSectionList;
    }

    public void setExploreSectionList(List<ExploreSection> exploreSectionList) {
        this.exploreSectionList = new ArrayList<ExploreSection>(exploreSectionList);
    }

    public List<Story> getExploreStoryList() {
        return exploreStoryList;
    }

    public void setExploreStoryList(List<Story> exploreStoryList) {
        this.exploreStoryList = new ArrayList<Story>(exploreStoryList);
    }

    public List<StoreProduct> getShopArticleList() {
        return shopArticleList;
    }

    /**
     * Like setJournalStoryList, keeps the caller's list without copying it.
     */
    public void setShopArticleList(List<StoreProduct> shopArticleList) {
        this.shopArticleList = shopArticleList;
    }

    public StoreShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    public void setShoppingCart(StoreShoppingCart shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    public FollowManager getFollowManager() {
        return followManager;
    }

    public void setFollowManager(FollowManager followManager) {
        this.followManager = followManager;
    }
}
