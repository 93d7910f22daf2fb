package com.brarania.common.model;

import java.util.List;

/**
 * ClassName: InviteAndRecommendation <br>
 * Function: 医生的邀请列表和推荐列表. An empty list is stored as null. <br>
 */
public class InviteAndRecommendation {

	private List<Invite> inviteList;//邀请
	private List<Recommendation> recommendationList;//推荐

	public List<Invite> getInviteList() {
		return inviteList;
	}

	public void setInviteList(List<Invite> inviteList) {
		this.inviteList = inviteList;
	}

	public void setRecommendationList(List<Recommendation> recommendationList) {
		this.recommendationList = recommendationList;
	}
}
