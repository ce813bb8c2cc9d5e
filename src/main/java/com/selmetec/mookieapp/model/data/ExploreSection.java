package com.selmetec.mookieapp.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One titled section of the explore tab; only the list matching its type is filled.
 */
public class ExploreSection {
    private ExploreSectionTypeEnum type;
    private int order;
    private String title;
    private List<Article> articleList = new ArrayList<>();
    private List<Story> storyList = new ArrayList<>();
    private List<DogProfile> dogProfileList = new ArrayList<>();

    public ExploreSectionTypeEnum getType() {
        return type;
    }

    public void setType(ExploreSectionTypeEnum type) {
        this.type = type;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Article> getArticleList() {
        return articleList;
    }

    public List<Story> getStoryList() {
        return storyList;
    }

    public List<DogProfile> getDogProfileList() {
        return dogProfileList;
    }

    public int getItemCount() {
        return articleList.size() + storyList.size() + dogProfileList.size();
    }
}
