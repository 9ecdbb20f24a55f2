/*
 * Holds the account fields as Strings only, so dates, status and the avatar are kept exactly as
 * the server sent them, with no parsing or checks. Being Serializable with no transient fields,
 * every field, the password included, goes into the file that MyApplication.saveObject writes.
 */
package com.elvatix.qexpress.entity;

import java.io.Serializable;

/** The logged-in user, saved under "user_info". */
public class UserInfo implements Serializable {
	/**
	 * A fixed id of 1 lets MyApplication.readObject read a copy written before a compatible
	 * change. Changing this id or a field's type makes deserialization throw, which readObject
	 * catches and turns into null, so the app then sees no saved user.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String nickname;
	private String avatar;
	private String username;
	private String password;
	private String real_name;
	private String mobile;
	private String birthday;
	private String email;
	private String status;
	private String create_time;
	private String update_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
}
