/*
 * Adds three string properties, rAAuthor, rATime and rAContent, to the fields inherited from
 * QuestionsList, each with a plain getter and setter and no other logic.
 */
package cn.lorrelix.mama.jb;

/**
 *我的问答
 */
public class MyQuestionPojo extends QuestionsList{


	private String rAAuthor;
	private String rATime;
	private String rAContent;

	public String getrAAuthor() {
		return rAAuthor;
	}

	public void setrAAuthor(String rAAuthor) {
		this.rAAuthor = rAAuthor;
	}

	public String getrATime() {
		return rATime;
	}

	public void setrATime(String rATime) {
		this.rATime = rATime;
	}

	public String getrAContent() {
		return rAContent;
	}

	public void setrAContent(String rAContent) {
		this.rAContent = rAContent;
	}
}
