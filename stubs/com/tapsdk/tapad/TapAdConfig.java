// Stand-in for the TapADN ad SDK's media configuration; the stand-in SDK needs none of its values.
package com.tapsdk.tapad;

public final class TapAdConfig {
	public static final class Builder {
		public Builder withMediaId(long id) {
			return this;
		}

		public Builder withMediaName(String name) {
			return this;
		}

		public Builder withMediaKey(String key) {
			return this;
		}

		public Builder enableDebug(boolean debug) {
			return this;
		}

		public Builder shakeEnabled(boolean enabled) {
			return this;
		}

		public Builder withCustomController(TapAdCustomController controller) {
			return this;
		}

		public TapAdConfig build() {
			return new TapAdConfig();
		}
	}
}
