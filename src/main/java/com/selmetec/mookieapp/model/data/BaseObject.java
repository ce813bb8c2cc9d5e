/*
 * Base class for the data types: it holds a numeric id plus creation, update and deletion
 * timestamps, filled from JSON by initFromJSON or taken from another object by the copy
 * constructor. Equality and hashing depend only on the id.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.JsonBox;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseObject implements Serializable {

    private Integer objectId;
    private Timestamp createdAt;
    private Timestamp updatedAt;
    private Timestamp deletedAt;

    public BaseObject() {
    }

    /**
     * Copies the four references as they are, so both objects share the same Timestamp instances;
     * a null source throws NullPointerException.
     */
    public BaseObject(BaseObject baseObject) {
        this.setObjectId(baseObject.getObjectId());
        this.setCreatedAt(baseObject.getCreatedAt());
        this.setUpdatedAt(baseObject.getUpdatedAt());
        this.setDeletedAt(baseObject.getDeletedAt());
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public Timestamp getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Timestamp updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Timestamp getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Timestamp deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Objects without an id are equal only to themselves, so two unsaved objects are never equal.
     * hashCode follows this equality, falling back to identity for objects without an id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseObject)) return false;
        if (getObjectId() == null) return false;
        if (((BaseObject) o).getObjectId() == null) return false;
        // Only the id is compared, not the class: an Article with id 5 equals a Comment with id 5.
        return Objects.equals(getObjectId(), ((BaseObject) o).getObjectId());
    }

    @Override
    public int hashCode() {
        // The hash changes when the id is set, so an object added to a HashSet or used as a map
        // key before it gets its id can't be found there afterwards.
        if (getObjectId() == null) return System.identityHashCode(this);
        return getObjectId().hashCode();
    }

    /**
     * Subclasses call this first in their own parsing. id, created_at and updated_at use the
     * overloads with no fallback, while deleted_at passes 0 as its fallback.
     */
    public void initFromJSON(JSONObject obj) throws JSONException {
        this.setObjectId(JsonBox.jsonGetInt(obj, "id"));
        this.setCreatedAt(Timestamp.from(JsonBox.jsonGetLong(obj, "created_at")));
        this.setUpdatedAt(Timestamp.from(JsonBox.jsonGetLong(obj, "updated_at")));
        this.setDeletedAt(Timestamp.from(JsonBox.jsonGetLong(obj, "deleted_at", 0L)));
    }
}
