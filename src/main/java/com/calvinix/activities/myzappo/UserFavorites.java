/*
 * Keeps an in-memory map of favorite items, keyed by name, in step with a web service.
 * loadFavoritesFromServer fetches the whole set on a background thread and swaps the map in only
 * when the call returns OK. addToFavorites and removeFromFavorites call the service first and
 * change the map only after an OK status. Map updates and the synchronized readers hold the class
 * lock, and getFavoritesList filters by app type, with "0" meaning every item.
 */
package com.calvinix.activities.myzappo;

import com.calvinix.common.Pair;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserFavorites
{
	private static final Class	clazz			 = UserFavorites.class;

	/**
	 * Volatile so that a map swapped in by the loader thread is seen by other threads; reads and
	 * changes of its contents still take the class lock.
	 */
	public static volatile HashMap<String, UserData>	favorites	= new HashMap<String, UserData>();

	public static void loadFavoritesFromServer()
	{
		Thread loader = new Thread(new Runnable()
		{
			public void run()
			{
				LoggerWrap.getLogger(clazz).info("UserFavorites - starting download");
				Pair<HashMap<String, UserData>, WebServiceCall.CallStatus>	response = WebServiceCall.getUserData("favoriteitems");
				// On any status other than OK the current map is kept as it is.
				if (response.second == WebServiceCall.CallStatus.OK)
				{
					synchronized (UserFavorites.class)
					{
						favorites = response.first;
						LoggerWrap.getLogger(clazz).info("UserFavorites - finished download, got " +
														 favorites.size() + " items");
					}
				}
			}
		});
		loader.start();
	}

	public static synchronized List<UserData> getFavoritesList(String source)
	{
		List<UserData> list = new ArrayList<UserData>();

		for (String key: favorites.keySet())
		{
			UserData userData = favorites.get(key);
			// A source of "0" returns every favorite; any other value keeps only items whose app
			// type equals it. The order follows the HashMap iteration, so it is unspecified.
			if (source.equals("0") ||
				source.equals(userData.getAppType())
			   )
				list.add(userData);
		}

		return list;
	}

	public static boolean addToFavorites(String name, UserData userData)
	{
		Pair<Integer, WebServiceCall.CallStatus> response = WebServiceCall.addUserData("favoriteitems", 
						userData.getUri(),
						userData.getAppType(),
						userData.getMediaType(),
						userData.getObjectId(),
						userData.getTitle(),
						userData.getDuration(),
						userData.getDate(),
						userData.getSize(),
						userData.getCreator(),
						userData.getRestricted(),
						userData.getBitrate(),
						userData.getContentType(),
						userData.getIsStream(),
						userData.getDescription(),
						userData.getChannel(),
						userData.getCodec(),
						userData.getIconUri(),
						userData.getExtras()
					);
			
		if (response.second == WebServiceCall.CallStatus.OK)
		{
			int id = response.first.intValue();
			// Only a positive id counts as success. The id is stored on the item so that
			// removeFromFavorites can later pass it to removeUserData.
			if (id > 0)
			{
				userData.setId("" + id);
				synchronized (UserFavorites.class)
				{
					favorites.put(name, userData);
				}
				LoggerWrap.getLogger(clazz).info("UserFavorite added.");
				UIUtils.showToast("Added to favorites.");
				return true;
			}
		}

		return false;
	}

	public static boolean removeFromFavorites(String name)
	{
		// A name that is not in the map returns false without any server call.
		UserData userData = getFavorite(name);
		if (userData != null)
		{
			Pair<Boolean, WebServiceCall.CallStatus> response = WebServiceCall.removeUserData(userData.getId());

			if (response.second == WebServiceCall.CallStatus.OK)
			{
				synchronized (UserFavorites.class)
				{
					favorites.remove(name);
				}
				LoggerWrap.getLogger(clazz).info("UserFavorite removed.");
				UIUtils.showToast("Removed from favorites.");
				return true;
			}
		}

		return false;
	}

	public static synchronized UserData getFavorite(String name)
	{
		return favorites.get(name);
	}
}
