/*
 * Holds one account's profile as plain fields that Gson, through its SerializedName annotation,
 * and Java serialization fill and read. Bonus points can only be read here, through bonusPoints(),
 * because no setter exists.
 */
package com.zalledor.upmove.data.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccountData implements Serializable {
	
	private static final long serialVersionUID = 6566015472634233498L;
	
	private String name;
	private String email;
	
	/**
	 * The JSON key equals the field name, so the annotation keeps the mapping only if the field is
	 * later renamed.
	 */
	@SerializedName("bonusPoints")
	private Integer bonusPoints;
	
	private Integer memberTypeId;
	private String memberType;
	
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public String getEmail() 
	{
		return email;
	}
	public void setEmail(String email) 
	{
		this.email = email;
	}
	public Integer getMembertypeid() 
	{
		return memberTypeId;
	}
	public void setMembertypeid(Integer membertypeid) 
	{
		this.memberTypeId = membertypeid;
	}
	public String getMembertype() 
	{
		return memberType;
	}
	public void setMembertype(String membertype) 
	{
		this.memberType = membertype;
	}
	
	public final Integer bonusPoints()
	{
		return this.bonusPoints;
	}
	
	@Override
	public String toString()
	{
		// bonusPoints is not part of this text, so logs built from it never show the points.
		return "AccountData [name="+this.name+", email="+this.email+", memberTypeId="
				+this.memberTypeId+", memberType="+this.memberType+"]";
	}
	
}
