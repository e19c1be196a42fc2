/*
 * Holds one group member's id, name, account and phone, and can be sent through a Parcel.
 * writeToParcel and createFromParcel must handle the fields in the same order: memberId, name,
 * accountId, phone.
 */
package com.galtedex.coshipdialer.group;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 保存成员数据
 */
public class MemberBean implements Parcelable {
	/**
	 * -1 marks an id that has not been set; name stays "" because getMembersByids does not fill
	 * it.
	 */
	public long memberId = -1;
	public String name = "";
	public long accountId = -1;
	public String phone = "";
	
	public static final Creator<MemberBean> CREATOR = new Creator<MemberBean>() {
		
		@Override
		public MemberBean[] newArray(int size) {
			return new MemberBean[size];
		}
		
		@Override
		public MemberBean createFromParcel(Parcel source) {
			MemberBean member = new MemberBean();
			member.memberId = source.readLong();
			member.name = source.readString();
			member.accountId = source.readLong();
			member.phone = source.readString();
			return member;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(memberId);
		dest.writeString(name);
		dest.writeLong(accountId);
		dest.writeString(phone);
	}
}
