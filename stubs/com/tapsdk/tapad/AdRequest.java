// Stand-in for the TapADN ad SDK's ad request: what an ad is asked for with.
package com.tapsdk.tapad;

public final class AdRequest {
	public long spaceId;
	public String rewardName;
	public int rewardAmount;
	public String userId;
	public String extra1;

	public static final class Builder {
		private final AdRequest request = new AdRequest();

		public Builder withSpaceId(long spaceId) {
			request.spaceId = spaceId;
			return this;
		}

		public Builder withRewardName(String rewardName) {
			request.rewardName = rewardName;
			return this;
		}

		public Builder withRewardAmount(int rewardAmount) {
			request.rewardAmount = rewardAmount;
			return this;
		}

		public Builder withUserId(String userId) {
			request.userId = userId;
			return this;
		}

		public Builder withExtra1(String extra1) {
			request.extra1 = extra1;
			return this;
		}

		public AdRequest build() {
			return request;
		}
	}
}
