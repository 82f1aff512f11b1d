/*
 * Request parameter naming one activity by id. Because the constructor and setter are private, it
 * can only be built through Builder.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class GetActivityDataParameter implements Serializable
{
	private static final long serialVersionUID = -2219955090368137287L;
	
	private Integer activityId;

	public Integer getActivityId()
	{
		return activityId;
	}

	private void setActivityId(Integer activityId)
	{
		this.activityId = activityId;
	}
	
	private GetActivityDataParameter(){}
	
	@Override
	public String toString()
	{
		return "GetActivityDataParameter [activityId=" + activityId + "]";
	}
	
	/**
	 * Each Builder wraps a single instance, so build() returns the same object every time, and
	 * later activityId calls change objects already returned.
	 */
	public static final class Builder 
	{
		GetActivityDataParameter build = null;
		
		public Builder()
		{
			build = new GetActivityDataParameter();
		}
		
		public GetActivityDataParameter build()
		{
			return build;
		}
		
		public final Builder activityId(Integer id)
		{
			build.setActivityId(id);
			return this;
		}
		
	}
	
}
