/*
 * Bean for a focus-image article, with sixteen String fields for text, tags, times, staff ids,
 * links and media, and four int fields for id, link type, view count and like count. Every field
 * is package-private, so code outside this package reaches them only through their getter and
 * setter pairs, which copy values without checks. Times and dates are Strings, so any parsing or
 * ordering is up to callers.
 */
package com.brarania.common.model;

/*
 * 焦点图实体类
 */
public class FocuseImage {
    String ArticleTitle;//文章标题
    String ArticleDescription;//文章描述
    String ArticleContent;//文章内容
    String Description;//描述
    String ArticleTag;//TAG标签
    /**
     * Held as text, so sorting by time compares strings unless the caller parses them first.
     */
    String UpdateTime;//文章更新时间
    String CreateTime;//文章创建时间
    String PublishDate;//文章发布日期
    String LinkTargetID;//连接目标的ID
    String CreateStaffID;//创建者
    String UpdateStaffID;//更新者
    String ACID;
    String ACTitle;
    String LinkURL;//外部链接地址
    String Cover;//文章封面图片
    String Video;//视频地址

    /**
     * articleID, viewCount and favourCount start lowercase, while the other fields are
     * capitalised, which changes how their setters must assign.
     */
    int articleID;
    int LinkTargetType;//链接类型
    /**
     * Both counters start at 0 by int default and are never incremented here.
     */
    int viewCount;//浏览次数
    int favourCount;//点赞次数

    public String getArticleDescription() {
        return ArticleDescription;
    }

    /**
     * The parameter differs from the field only in case, so this bare assignment reaches the
     * field; giving the parameter the field's exact name would make it assign to itself.
     */
    public void setArticleDescription(String articleDescription) {
        ArticleDescription = articleDescription;
    }

    public String getArticleTitle() {
        return ArticleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        ArticleTitle = articleTitle;
    }

    public String getArticleContent() {
        return ArticleContent;
    }

    public void setArticleContent(String articleContent) {
        ArticleContent = articleContent;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getArticleTag() {
        return ArticleTag;
    }

    public void setArticleTag(String articleTag) {
        ArticleTag = articleTag;
    }

    public String getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        UpdateTime = updateTime;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public String getPublishDate() {
        return PublishDate;
    }

    public void setPublishDate(String publishDate) {
        PublishDate = publishDate;
    }

    public String getLinkTargetID() {
        return LinkTargetID;
    }

    public void setLinkTargetID(String linkTargetID) {
        LinkTargetID = linkTargetID;
    }

    public String getCreateStaffID() {
        return CreateStaffID;
    }

    public void setCreateStaffID(String createStaffID) {
        CreateStaffID = createStaffID;
    }

    public String getUpdateStaffID() {
        return UpdateStaffID;
    }

    public void setUpdateStaffID(String updateStaffID) {
        UpdateStaffID = updateStaffID;
    }

    public String getACID() {
        return ACID;
    }

    /**
     * Here the parameter has the field's exact name, so this. is required; without it the field
     * would stay unchanged.
     */
    public void setACID(String ACID) {
        this.ACID = ACID;
    }

    public String getACTitle() {
        return ACTitle;
    }

    public void setACTitle(String ACTitle) {
        this.ACTitle = ACTitle;
    }

    public String getLinkURL() {
        return LinkURL;
    }

    public void setLinkURL(String linkURL) {
        LinkURL = linkURL;
    }

    public String getCover() {
        return Cover;
    }

    public void setCover(String cover) {
        Cover = cover;
    }

    public String getVideo() {
        return Video;
    }

    public void setVideo(String video) {
        Video = video;
    }

    public int getLinkTargetType() {
        return LinkTargetType;
    }

    public void setLinkTargetType(int linkTargetType) {
        LinkTargetType = linkTargetType;
    }

    public int getArticleID() {
        return articleID;
    }

    /**
     * Same rule as setACID: the parameter shadows the field, so this. must stay.
     */
    public void setArticleID(int articleID) {
        this.articleID = articleID;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getFavourCount() {
        return favourCount;
    }

    public void setFavourCount(int favourCount) {
        this.favourCount = favourCount;
    }
}
