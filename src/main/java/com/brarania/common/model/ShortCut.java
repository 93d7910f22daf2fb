/*
 * Bean for one quick-reply sentence with its code, category code and category name; the fields are
 * package-private and reached through plain getters and setters.
 */
package com.brarania.common.model;

public class ShortCut {

    String shortcutCode;//短语编码
    String shortcutCategoryCode;//短语分类编码
    String categoryName;//分类名字
    String sentence;//句子

    public String getShortcutCode() {
        return shortcutCode;
    }

    public void setShortcutCode(String shortcutCode) {
        this.shortcutCode = shortcutCode;
    }

    public String getShortcutCategoryCode() {
        return shortcutCategoryCode;
    }

    public void setShortcutCategoryCode(String shortcutCategoryCode) {
        this.shortcutCategoryCode = shortcutCategoryCode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    /**
     * Every field is quoted, so a null prints as sentence='null' and cannot be told apart from the
     * literal text null.
     */
    @Override
    public String toString() {
        return "ShortCut{" +
                "shortcutCode='" + shortcutCode + '\'' +
                ", shortcutCategoryCode='" + shortcutCategoryCode + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", sentence='" + sentence + '\'' +
                '}';
    }
}
