package com.brarania.common.model;

/**
 * ClassName: Question <br>
 * Function: 密保问题 (SQID, 问题). <br>
 */
public class Question {

	private int SQID;//问题ID
	private String question;//问题

	public int getSQID() {
		return SQID;
	}

	public void setSQID(int SQID) {
		this.SQID = SQID;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
}
