/*
 * Stand-in for the Baidu map SDK's MyLocationData (the "you are here" point given to BaiduMap):
 * a plain stand-in, not the vendor's code.
 */
package com.baidu.mapapi.map;

public class MyLocationData {

	final double latitude;
	final double longitude;
	final float accuracy;
	final float direction;

	MyLocationData(Builder builder) {
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.accuracy = builder.accuracy;
		this.direction = builder.direction;
	}

	public static class Builder {

		private double latitude;
		private double longitude;
		private float accuracy;
		private float direction;

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public Builder accuracy(float accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			this.direction = direction;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
