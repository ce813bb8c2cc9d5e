/*
 * Serializable model holding just a Firebase instance id, with no accessors for it.
 */
package com.selmetec.mookieapp.model.data;

import java.io.Serializable;

public class Installation extends BaseObject implements Serializable {

    private String firebaseInstanceId;

}
