/*
 * Holds only the Comments value type. Its fields have no setters, so they are filled by reflection
 * (as AdaptersTest does with Gson) and then read through the getters.
 */
package com.dormezo.app.ui;

public class MyCarInfoActivity {

	public static class Comments {
		private String usernickname;
		private String commentscontent;
		private String commentstime;

		public String getUsernickname() {
			return usernickname;
		}

		public String getCommentscontent() {
			return commentscontent;
		}

		public String getCommentstime() {
			return commentstime;
		}
	}
}
