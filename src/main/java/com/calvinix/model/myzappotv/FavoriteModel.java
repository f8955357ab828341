/*
 * Holds a channel title, id, count and date. All four are fixed at construction and have getters
 * only. A showDelete flag starts false and is the only value that can change afterwards.
 */
package com.calvinix.model.myzappotv;

public class FavoriteModel 
{
	
	private String chanellTitle;
	private int id;
	private int count;
	private long date;
	
	private boolean showDelete;
	
	public FavoriteModel(String chanellTitle, int id, int count, long date)
	{
		this.chanellTitle = chanellTitle;
		this.id = id;
		this.count = count;
		this.date = date;
		
		showDelete = false;
	}

	public String getChanellTitle() 
	{
		return chanellTitle;
	}

	public int getId() 
	{
		return id;
	}

	public int getCount() 
	{
		return count;
	}

	public long getDate() 
	{
		return date;
	}


	public boolean isShowDelete() 
	{
		return showDelete;
	}

	public void setShowDelete(boolean showDelete) 
	{
		this.showDelete = showDelete;
	}
}
