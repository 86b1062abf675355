package de.brilaro.cewe.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * DTO field: the orders a project was part of.
 */
public class DTOrderInformation extends ImmutableDataTransfer<DTOrderInformation.CWOrderInformations> {
	public DTOrderInformation(CWOrderInformations value) {
		super(value);
	}

	@Override
	public DTOrderInformation setValue(CWOrderInformations value) {
		return new DTOrderInformation(value);
	}

	/**
	 * The orders of a project, oldest first.
	 */
	public static final class CWOrderInformations {
		private final List<CWOrderInfomation> mOrderInformations;

		public CWOrderInformations(List<CWOrderInfomation> orderInformations) {
			mOrderInformations = Collections.unmodifiableList(new ArrayList<>(orderInformations));
		}

		public List<CWOrderInfomation> getOrderInformations() {
			return mOrderInformations;
		}
	}

	/**
	 * One order: its id and when it was placed. Equal orders are equal (it is used as a map key).
	 */
	public static final class CWOrderInfomation {
		private final String mOrderId;
		private final String mTimestamp;

		public CWOrderInfomation(String orderId, String timestamp) {
			mOrderId = orderId;
			mTimestamp = timestamp;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public String getTimestamp() {
			return mTimestamp;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CWOrderInfomation)) {
				return false;
			}
			CWOrderInfomation other = (CWOrderInfomation) o;
			return String.valueOf(mOrderId).equals(String.valueOf(other.mOrderId))
					&& String.valueOf(mTimestamp).equals(String.valueOf(other.mTimestamp));
		}

		@Override
		public int hashCode() {
			return String.valueOf(mOrderId).hashCode() * 31 + String.valueOf(mTimestamp).hashCode();
		}
	}
}
