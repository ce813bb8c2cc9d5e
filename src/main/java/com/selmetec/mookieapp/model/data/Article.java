/*
 * Holds an article parsed from JSON and turns its content into complete HTML documents for
 * display. fromJSON fills the base id and timestamps through initFromJSON, then the title,
 * visibility, publish time, text and HTML bodies, the content image URL, and a UserProfile built
 * from two author fields. getHtmlContentAsHtmlPage wraps the HTML body in a styled page headed by
 * the title, author name, formatted publish date and optional image, so it needs the author
 * profile and publish time set first. The deprecated text variant instead wraps plain text in a
 * single styled paragraph with no header.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.JsonBox;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseObject implements Serializable {

    public static final String TYPE_BLOG = "blog";
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_PAGE = "page";

    private UserProfile authorUserProfile;
    private String title;
    private String textContent;
    private String htmlContent;
    private String imageContentUrl;
    private Timestamp publishedAt;
    /**
     * Starts as true for articles built directly; fromJSON overwrites it from is_visible.
     */
    private boolean visible = true;
    private Set<String> type;

    /**
     * Builds a page with fixed paragraph styling and a transparent background, placing content
     * inside one paragraph as given; a null content becomes the text "null" through string
     * concatenation.
     */
    private String getContentAsHtmlPage(String content) {
        // @formatter:off
        String html = "<!DOCTYPE html>" +
                "<html>" +
                "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
                "<head>" +
                "<title></title>" +
                "<style>" +
                "body {" +
                "background: transparent;" +
                "font-family: Helvetica;" +
                "margin: 0 0 0 0px;" +
                "padding: 0px;" +
                "-webkit-user-select: none;" +
                "-webkit-text-size-adjust: none;" +
                "}" +
                "" +
                "p {" +
                "font-size: 14pt;" +
                "line-height: 1.2;" +
                "margin-bottom: 10px;" +
                "}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<p>" +
                content +
                "</p>" +
                "</body>" +
                "</html>";
        return html;
        // @formatter:on
    }

    /**
     * Builds a page that puts the content in a div whose CSS width is chosen by device width and
     * orientation through media queries, with images shrunk to fit. Each band gives the same width
     * in both orientations except 700–899px, where portrait gets 550px and landscape 700px; for
     * example, a 950px-wide device gets 750px either way.
     */
    private String makeHtmlPage2(String content) {
        // @formatter:off
        String page = "";
        page += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
        page += "<html>\n";
        page += "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n";
        page += "<meta name=\"viewport\" content=\"target-densitydpi=high-dpi\" />\n";
        page += "<head>\n";
        page += "<title></title>\n";
        page += "<style type=\"text/css\">\n";
        page += ".anfd {\n";
        page += "\tmargin:0 auto;\n";
        page += "\tword-wrap:break-word;\n";
        page += "\tbackground: #f7f7f7;\n";
        page += "\tfont-family: Helvetica;\n";
        page += "}\n";
        page += ".anfd img {\n";
        page += "\tmax-width:99% !important;\n";
        page += "\theight:auto !important;\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 1200px) and (orientation:portrait) {\n";
        page += "\t.anfd {        width:950px;  }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 900px) and (max-device-width: 1199px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:750px;  }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 700px) and (max-device-width: 899px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:550px;  }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 600px) and (max-device-width: 699px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:500px; }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 500px) and (max-device-width: 599px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:400px; }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 400px) and (max-device-width: 499px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:300px;  }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 300px) and (max-device-width: 399px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:200px;  }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 200px) and (max-device-width: 299px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:150px; }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(max-device-width: 199px) and (orientation:portrait)  {\n";
        page += "\t.anfd {        width:100px;   }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 1200px) and (orientation:landscape) {\n";
        page += "\t.anfd {        width:950px;   }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 900px) and (max-device-width: 1199px) and (orientation:landscape)  {\n";
        page += "\t.anfd {        width:750px;  }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 700px) and (max-device-width: 899px) and (orientation:landscape)  {\n";
        page += "\t.anfd {        width:700px;\t   }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 600px) and (max-device-width: 699px) and (orientation:landscape)  {\n";
        page += "\t.anfd {        width:500px; }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 500px) and (max-device-width: 599px) and (orientation:landscape)  {\n";
        page += "\t.anfd {        width:400px;\t }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 400px) and (max-device-width: 499px) and (orientation:landscape) " +
         " {\n";
        page += "\t.anfd {        width:300px;\t }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 300px) and (max-device-width: 399px) and (orientation:landscape) " +
         " {\n";
        page += "\t.anfd {        width:200px;\t  }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(min-device-width: 200px) and (max-device-width: 299px) and (orientation:landscape) " +
         " {\n";
        page += "\t.anfd {        width:150px;   }\n";
        page += "}\n";
        page += "@media screen and\n";
        page += "(max-device-width: 199px) and (orientation:landscape)  {\n";
        page += "\t.anfd {        width:100px;\t   }\n";
        page += "}\n";
        page += "</style>\n";
        page += "</head>\n";
        page += "<body>\n";
        page += "<div class=\"anfd\">\n";
        page += content;
        page += "</div>\n";
        page += "</body>\n";
        page += "</html>\n";
        return page;
        // @formatter:on
    }

    /**
     * Writes one line per add call, each ending in a newline, and inserts title and content into
     * the page as given.
     */
    private StringBuffer makeHtmlPage(String basePath, String title, String content) {
        // @formatter:off
        StringBuffer page = new StringBuffer();
        add(page, "<!DOCTYPE html>");
        add(page, "<html>");
        add(page, "<head>");
        add(page, "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        add(page, "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">");
        add(page, "<title>" + title + "</title>");
        add(page, "<style>");
        add(page, "body {");
        add(page, "background: #F7F7F7;");
        add(page, "font-family: \"Droid Serif\", Georgia, Cambria, \"Times New Roman\", Times, serif;");
        add(page, "font-weight: 400;");
        add(page, "font-size: 16px;");
        add(page, "line-height: 1.5;");
        add(page, "margin-left: 0px;");
        add(page, "margin-right: 0px;");
        add(page, "margin-top: 10px;");
        add(page, "margin-bottom: 10px;");
        add(page, "padding: 0px 10px;");
        add(page, "}");
        add(page, "h1 { font-size: 26px; margin-bottom: 16px; }");
        add(page, "h3 { font-family: Sans; font-size: 12px; margin-bottom: 2px; }");
        add(page, "h4 { font-family: Sans; font-size: 11px; margin-bottom: 2px; }");
        add(page, ".img_profile { width: 72px; height: 72px; }");
        add(page, ".img_content { width: 100%; margin-bottom: 20px; }");
        add(page, "</style>");
        add(page, "</head>");
        add(page, "<body>");
        add(page, "<h1>" + title + "</h1>");
        // Throws NullPointerException if the author profile or the publish time is null, so
        // callers must set both before rendering; articles from fromJSON always have a profile.
        add(page, "<h3>" + getAuthorUserProfile().getDisplayName() + "<br>" + getPublishedAt().format("MMM dd, yyyy") + "</h3>");
        // The image tag is written only when a content image URL is set; otherwise the body
        // follows the author and date header directly.
        if (getImageContentUrl() != null) add(page, "<img src=\"" + getImageContentUrl() + "\" class=\"img_content\" />");
        add(page, content);
        add(page, "</body>");
        add(page, "</html>");
        return page;
        // @formatter:on
    }

    /**
     * Appends the line plus a newline and returns the same buffer; a null line is written as the
     * text "null".
     */
    private StringBuffer add(StringBuffer page, String line) {
        return page.append(line + "\n");
    }

    /**
     * Renders the plain-text body without the title, author, date and image header that
     * getHtmlContentAsHtmlPage adds.
     */
    @Deprecated
    public String getTextContentAsHtmlPage() {
        return getContentAsHtmlPage(getTextContent());
    }

    /**
     * Renders the HTML body as a full page; a null title or body shows up in the page as the
     * literal text "null" because of string concatenation.
     */
    public String getHtmlContentAsHtmlPage() {
        return makeHtmlPage("", getTitle(), getHtmlContent()).toString();
    }

    public UserProfile getAuthorUserProfile() {
        return authorUserProfile;
    }

    public void setAuthorUserProfile(UserProfile authorUserProfile) {
        this.authorUserProfile = authorUserProfile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getImageContentUrl() {
        return imageContentUrl;
    }

    public void setImageContentUrl(String imageContentUrl) {
        this.imageContentUrl = imageContentUrl;
    }

    public Timestamp getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Timestamp publishedAt) {
        this.publishedAt = publishedAt;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Set<String> getType() {
        return type;
    }

    public void setType(Set<String> type) {
        this.type = type;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * Returns null instead of throwing when a JSONException occurs, whether it comes from the base
     * fields in initFromJSON or from the reads below, so callers must check the result.
     */
    public static Article fromJSON(JSONObject obj) {
        Article article = new Article();
        try {
            article.initFromJSON(obj);

            article.setTitle(JsonBox.jsonGetString(obj, "title", null));
            // Only the number 1 makes the article visible; any other value, including the fallback
            // 0 passed here, hides it.
            article.setVisible(JsonBox.jsonGetInt(obj, "is_visible", 0) == 1);
            // Uses the overload with no fallback value, as initFromJSON does for created_at and
            // updated_at.
            article.setPublishedAt(Timestamp.from(JsonBox.jsonGetLong(obj, "published_at")));
            article.setTextContent(JsonBox.jsonGetString(obj, "text_content", null));
            article.setHtmlContent(JsonBox.jsonGetString(obj, "html_content", null));
            // The raw URL string goes through MookieApp.getUrl before it is stored; the author
            // image URL below is handled the same way.
            article.setImageContentUrl(MookieApp.getUrl(JsonBox.jsonGetString(obj, "image_content_url", null)));

            // The author comes as flat fields, so a fresh UserProfile is created to hold them;
            // this means makeHtmlPage finds a non-null profile for any parsed article.
            article.setAuthorUserProfile(new UserProfile());
            article.getAuthorUserProfile().setDisplayName(JsonBox.jsonGetString(obj, "author_display_name", null));
            article.getAuthorUserProfile().setImageProfileUrl(MookieApp.getUrl(JsonBox.jsonGetString(obj, "author_image_profile_url", null)));
        } catch (JSONException e) {
            // The partly filled article is discarded after a failure and null is returned in its
            // place.
            e.printStackTrace();
            article = null;
        }
        return article;
    }

    // The link ArticleDetailActivity opens: the article id is its last path segment.
    public String getShareUrl() {
        // An article whose id has not been set gets null rather than a link.
        return getObjectId() == null ? null : "https://share.example/a/" + getObjectId();
    }

}
