/*
 * Takes two untyped objects; QdSdkBaseTest expects setMobad to pass null for both.
 */
package com.vellalia.ad;

// 广告接口，由游戏实现
public interface MobAd {
	void setMobAdSdk(Object first, Object second);
}
