package com.galtedex.coshipdialer.pay;

/**
 * An order kept by FinalDb until the server has taken it. type 1 is an Alipay order still to
 * be handed to the pay server, type 2 a charge still to be confirmed; oldTimes is the balance
 * (Constants.currentTimes) when the order was paid.
 */
public class OrderBean {

	private int id;
	private String userid;
	private String itemnumber;
	private String ordernumber;
	private String total_fee;
	private int type;
	private int oldTimes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getItemnumber() {
		return itemnumber;
	}

	public void setItemnumber(String itemnumber) {
		this.itemnumber = itemnumber;
	}

	public String getOrdernumber() {
		return ordernumber;
	}

	public void setOrdernumber(String ordernumber) {
		this.ordernumber = ordernumber;
	}

	public String getTotal_fee() {
		return total_fee;
	}

	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOldTimes() {
		return oldTimes;
	}

	public void setOldTimes(int oldTimes) {
		this.oldTimes = oldTimes;
	}
}
