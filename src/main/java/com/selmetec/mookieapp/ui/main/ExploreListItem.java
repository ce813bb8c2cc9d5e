/*
 * One row of the explore list. It is a plain data holder whose type constant tells
 * ExploreListAdapter which layout to use and which payload to read: title text, an article, a
 * story, one dog profile or a list of dog profiles. Fields the type does not use keep their
 * defaults, and nothing here checks that the payload set matches the type.
 */
package com.selmetec.mookieapp.ui.main;

import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.DogProfile;
import com.selmetec.mookieapp.model.data.ExploreSectionTypeEnum;
import com.selmetec.mookieapp.model.data.Story;

import java.util.List;

public class ExploreListItem {

    /**
     * The adapter compares these codes only for equality, so any set of distinct values works.
     */
    public static final int TYPE_TITLE = 10;
    public static final int TYPE_ARTICLE = 20;
    public static final int TYPE_STORY = 30;
    public static final int TYPE_DOGPROFILE = 40;
    public static final int TYPE_DOGPROFILE_GRID = 48;
    public static final int TYPE_ARTICLE_SHOW_MORE = 21;
    public static final int TYPE_DOGPROFILE_SHOW_MORE = 41;

    private int type;
    /**
     * For title rows the adapter uses this to pick the background and to decide whether a recycled
     * title view can be reused.
     */
    private ExploreSectionTypeEnum sectionType;
    private String titleText;
    private int titleBackgroundColor;
    private int titleTextColor;
    private Article article;
    private Story story;
    private DogProfile dogProfile;
    /**
     * Read only for TYPE_DOGPROFILE_GRID rows, whose layout holds six cells.
     */
    private List<DogProfile> dogProfileList;

    @Override
    public String toString() {
        // Reports only the type code.
        String out = "[ExploreListItem type=" + type;
        return out + "]";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ExploreSectionTypeEnum getSectionType() {
        return sectionType;
    }

    public void setSectionType(ExploreSectionTypeEnum sectionType) {
        this.sectionType = sectionType;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public int getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    public void setTitleBackgroundColor(int titleBackgroundColor) {
        this.titleBackgroundColor = titleBackgroundColor;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public Article getArticle() {
        return this.article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public Story getStory() {
        return this.story;
    }

    public void setStory(Story story) {
        this.story = story;
    }

    public DogProfile getDogProfile() {
        return this.dogProfile;
    }

    public void setDogProfile(DogProfile dogProfile) {
        this.dogProfile = dogProfile;
    }

    public List<DogProfile> getDogProfileList() {
        return this.dogProfileList;
    }

    public void setDogProfileList(List<DogProfile> dogProfileList) {
        this.dogProfileList = dogProfileList;
    }

}
