/*
 * Holds the fields of one push message as a Serializable bean, so a whole instance can travel as
 * an Intent extra and be read back on the other side. The messaging service fills it through the
 * setters from a data payload and hands it to a local broadcast or to NotificationUtils, which
 * reads the type, message, title, URLs and timestamp. Every field is a reference type, so an unset
 * field reads as null.
 */
package com.selmetec.mookieapp.model.types;

import java.io.Serializable;

public class PushNotification implements Serializable {

 private String type;
 private String title;
 private String message;
 private Boolean background;
 private String iconUrl;
 private String imageUrl;
 /**
  * The messaging service sets the four id fields to 0, not null, when the payload lacks them.
  */
 private Integer storyId;
 private Integer postId;
 private Integer responseId;
 private Integer dogId;
 private Timestamp timestamp;

 public PushNotification() {
 }

 /**
  * Strings and wrapper numbers are immutable, so sharing them ties nothing together; the timestamp
  * gets its own Timestamp object.
  */
 public PushNotification(PushNotification copy) {
  this.type = copy.type;
  this.title = copy.title;
  this.message = copy.message;
  this.background = copy.background;
  this.iconUrl = copy.iconUrl;
  this.imageUrl = copy.imageUrl;
  this.storyId = copy.storyId;
  this.postId = copy.postId;
  this.responseId = copy.responseId;
  this.dogId = copy.dogId;
  this.timestamp = copy.timestamp != null ? new Timestamp(copy.timestamp) : null;
 }

 public String getType() {
  return type;
 }

 public void setType(String type) {
  this.type = type;
 }

 public String getTitle() {
  return title;
 }

 public void setTitle(String title) {
  this.title = title;
 }

 public String getMessage() {
  return message;
 }

 public void setMessage(String message) {
  this.message = message;
 }

 public Boolean getBackground() {
  return background;
 }

 public void setBackground(Boolean background) {
  this.background = background;
 }

 public String getIconUrl() {
  return iconUrl;
 }

 public void setIconUrl(String iconUrl) {
  this.iconUrl = iconUrl;
 }

 public String getImageUrl() {
  return imageUrl;
 }

 public void setImageUrl(String imageUrl) {
  this.imageUrl = imageUrl;
 }

 public Integer getStoryId() {
  return storyId;
 }

 public void setStoryId(Integer storyId) {
  this.storyId = storyId;
 }

 public Integer getPostId() {
  return postId;
 }

 public void setPostId(Integer postId) {
  this.postId = postId;
 }

 public Integer getResponseId() {
  return responseId;
 }

 public void setResponseId(Integer responseId) {
  this.responseId = responseId;
 }

 public Integer getDogId() {
  return dogId;
 }

 public void setDogId(Integer dogId) {
  this.dogId = dogId;
 }

 public Timestamp getTimestamp() {
  return timestamp;
 }

 public void setTimestamp(Timestamp timestamp) {
  this.timestamp = timestamp;
 }
}
