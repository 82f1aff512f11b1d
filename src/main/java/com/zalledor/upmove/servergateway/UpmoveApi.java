/*
 * Declares the calls the app makes to its server, as an interface with no state or implementation
 * of its own. Most calls take one parameter object, mostly from the data.parameter package, and
 * return one model object or an array of them from data.api. A few take nothing and several return
 * void. The signatures offer no callback or future, so each result comes back as a direct return
 * value.
 */
package com.zalledor.upmove.servergateway;

import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.api.AccountData;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.data.api.GetActivityDataParameter;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.PurchaseItem;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.TrackProfileData;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.data.api.models.TourFolder;
import com.zalledor.upmove.data.parameter.AddPurchaseParameter;
import com.zalledor.upmove.data.parameter.CreateForumEntryParameter;
import com.zalledor.upmove.data.parameter.DeleteTrackParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackProfileDataParameter;
import com.zalledor.upmove.data.parameter.FindEventsParameter;
import com.zalledor.upmove.data.parameter.FindOnTourParameter;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.data.parameter.FindUserParameter;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.data.parameter.GetCategorieRoadTypesParameter;
import com.zalledor.upmove.data.parameter.GetCommunityMessagesParameter;
import com.zalledor.upmove.data.parameter.GetConfigurationParamAndroidParameter;
import com.zalledor.upmove.data.parameter.GetForumCategoriesParameter;
import com.zalledor.upmove.data.parameter.GetForumTopicsParameter;
import com.zalledor.upmove.data.parameter.GetMessagesParameter;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.data.parameter.SendBlogEntryParameter;
import com.zalledor.upmove.data.parameter.SendMessageParameter;
import com.zalledor.upmove.data.parameter.SendPushTokenParameter;
import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.data.parameter.UpdateTrackParameter;
import com.zalledor.upmove.data.parameter.UploadActivityParameter;
import com.zalledor.upmove.data.parameter.UploadLapCoordinatesParameter;
import com.zalledor.upmove.data.parameter.UploadTrackParameter;
import com.zalledor.upmove.data.parameter.ViewForumTopicParameter;
import com.zalledor.upmove.data.parameter.ViewMessageParameter;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;

public interface UpmoveApi {
	/**
	 * Takes and returns nothing, so its outcome can only show as a thrown exception or a side
	 * effect.
	 */
	void test();
	/**
	 * The Find calls each take their own filter object and return an array of matches rather than
	 * a single item.
	 */
	User[] FindUser(FindUserParameter _FindUserParameter);
	Event[] FindEvents(FindEventsParameter _FindEventsParameter);
	OnTour[] FindOnTour(FindOnTourParameter _FindOnTourParameter);
	Track[] FindTracks(FindTracksParameter _FindTracksParameter);
	/**
	 * Takes no argument yet returns the same User type as FindUser, so both results can be handled
	 * by the same code.
	 */
	User[] GetFriends();
	CategorieRoadType[] GetCategorieRoadTypes(GetCategorieRoadTypesParameter _getcategorieroadtypesrequest);
	/**
	 * Returns a single AccountData object with no argument, unlike the array-returning lookups
	 * around it.
	 */
	AccountData GetAccountData();
	Activity[] GetActivities();
	/**
	 * GetActivities lists entries without a filter, while GetActivityData takes a parameter object
	 * from data.api, not data.parameter, and returns one Activity.
	 */
	Activity GetActivityData(GetActivityDataParameter _GetActivityDataParameter);
	/**
	 * Each upload returns a model object rather than void, so the caller gets a result it can
	 * keep.
	 */
	Track UploadTrack(UploadTrackParameter _UploadTrackParameter); 
	Activity UploadActivity(UploadActivityParameter _UploadActivityParameter);
	Lap UploadLapCoordinates(UploadLapCoordinatesParameter _uploadLapCoordinatesParameter);
	/**
	 * Track data comes back as one object, profile data as an array of entries.
	 */
	TrackData DownloadTrackData(DownloadTrackDataParameter _downloadTrackDataParameter);
	TrackProfileData[] DownloadTrackProfileData(DownloadTrackProfileDataParameter _downloadTrackProfileDataParameter);
	Categories[] GetCategories();
	/**
	 * This is the only call whose result type lives in the data.response package.
	 */
	MarkAsDownloadedResponse MarkAsDownloaded(MarkAsDownloadedParameter _markAsDownloadedParameter);
	/**
	 * Returns a boxed Integer, so a caller unboxing it to int gets a NullPointerException if null
	 * comes back.
	 */
	Integer Register(RegisterParameter _RegisterParameter);
	Country[] GetCountryList();
	void SendPushToken (SendPushTokenParameter _SendPushTokenParameter);
	ConfigurationParamContainer[] GetConfigurationParamAndroid(GetConfigurationParamAndroidParameter _getConfigurationParamAndroidParameter);
	MyMessage[] GetMessages(GetMessagesParameter _getMessagesParameter);
	/**
	 * SendMessage and ViewMessage return void, so success is not reported through the return
	 * value.
	 */
	void SendMessage(SendMessageParameter _sendMessageParameter);
	void ViewMessage(ViewMessageParameter _viewMessageParameter);
	CommunityMessage[] GetCommunityMessages(GetCommunityMessagesParameter _getCommunityMessagesParameter);
	ForumCategory[] GetForumCategories(GetForumCategoriesParameter _getForumCategoriesParameter);
	ForumTopic[] GetForumTopics(GetForumTopicsParameter _getForumTopicsParameter);
	ForumArea[] GetForumAreas();
	ForumAnswer[] ViewForumTopic(ViewForumTopicParameter _viewForumTopicParameter);
	void CreateForumEntry(CreateForumEntryParameter _createForumEntryParameter);
	/**
	 * Takes no argument and returns TourFolder, the one model drawn from the data.api.models
	 * package.
	 */
	TourFolder[] GetTourFolder();
	void UpdateTrack(UpdateTrackParameter _updateTrackParameter);
	/**
	 * Returns a boxed Boolean, so the outcome can be checked, but unboxing a null result throws.
	 */
	Boolean DeleteTrack(DeleteTrackParameter _deleteTrackParameter);
	BannerAd[] GetBannerAds(GetBannerAdsParameter _getBannerAdsParameter);
	void UpdateShowBannerAds(UpdateShowBannerAdsParameter _updateShowBannerAdsParameter);
	void SendBlogEntry(SendBlogEntryParameter _sendBlogEntryParameter);
	/**
	 * One PurchaseItem comes back for each AddPurchase call.
	 */
	PurchaseItem AddPurchase(AddPurchaseParameter _addPurchaseParameter);
}
