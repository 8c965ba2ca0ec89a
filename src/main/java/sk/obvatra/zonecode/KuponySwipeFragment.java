/*
 * Shows one tab of coupons in a swipe-to-refresh list. The "num" argument picks the tab: 0, 1 or
 * 2, and any other value falls back to the extra list with no automatic load. A non-zero
 * "ventureId" narrows the tab to one venture. onCreateView binds coupons to the matching AppShared
 * list, or to the list returned by getFilteredListByVentureId, and starts a server load when
 * AppShared.timeHasPassed reports the tab as stale; it then wires the pull-to-refresh listener,
 * the adapter and the click listener in that order. Every load response refills coupons when
 * filtered, notifies the adapter and stops the spinner, and a manual refresh of tabs 0 and 1 then
 * posts a mark-as-read request; onResume re-filters from the shared lists, and a tap hands the
 * coupon JSON to KuponDetailActivity through AppShared.KuponDetail.
 */
package sk.obvatra.zonecode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KuponySwipeFragment extends Fragment
{
    /**
     * kontroly, promenne fragmentu
     * */
    public final static int TAB = 0;
    /**
     * mNum selects the tab (0, 1 or 2) and ventureId the venture to filter by, with 0 meaning no
     * filter. requestType records which AppShared request type the tab uses, so the click handler
     * can recognise the used-coupons tab.
     */
    int mNum, ventureId = 0, requestType = 0;
    //promenna pro ulozeni casu aktualizace nabidek
    Date LastRefresh;

    private SwipeRefreshLayout swipeLayout;
    String filename;
    /**
     * The list given to the adapter. For an unfiltered tab it is the AppShared list itself. For a
     * filtered tab it is the list from getFilteredListByVentureId, which later handlers clear and
     * refill in place.
     */
    List<JSONObject> coupons;
    private KuponAdapter Adapter;
    private ListView lView;
    //prazdny json objekt s priznakem Empty
    JSONObject emptyObject = new JSONObject();

    /**
     * vytvoreni fragmentu
     * */
    static KuponySwipeFragment newInstance(int num)
    {
        KuponySwipeFragment f = new KuponySwipeFragment();
        Bundle args = new Bundle();
        // Without a "ventureId" entry, onCreateView reads the default 0, so instances made here
        // show the whole tab unfiltered.
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * vytvoreni fragmentu s navazanym id podniku
     * */
    static KuponySwipeFragment newInstance(int num, int VentureId)
    {
        KuponySwipeFragment f = new KuponySwipeFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        // A non-zero VentureId makes every load and onResume keep only that venture's coupons;
        // passing 0 is the same as the one-argument overload.
        args.putInt("ventureId", VentureId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.kupony_fragment, container, false);
        // Both reads default to 0 when there are no arguments or no key, which gives tab 0,
        // unfiltered.
        mNum = getArguments() != null ? getArguments().getInt("num", 0) : 0;
        ventureId = getArguments() != null ? getArguments().getInt("ventureId", 0) : 0;
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        //naplni prazdny objekt informaci, ze je prazdny
        try
        {
            emptyObject.put("Empty", true);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        //logovani
        if(AppShared.SHOW_LOG)
            Log.d("showing tab", "number " + mNum);

        //postup v zavislosti na tom, jaky fragment je vytvoren
        if (mNum == 0)
        {
            //zkontroluje zda je potreba obnovit data pro tabulku kupony z peciatok a nastavi promenne tomu odpovidajici
            LastRefresh = AppShared.KuponyPeciatkyLastRefresh;

            // With a venture filter, coupons comes from getFilteredListByVentureId. Without one it
            // is AppShared.KuponyPeciatky itself, and the unfiltered response handler below never
            // changes coupons; it only notifies the adapter.
            if(ventureId != 0)
                coupons = AppShared.getFilteredListByVentureId(AppShared.KuponyPeciatky, ventureId);
            else
                coupons = AppShared.KuponyPeciatky;

            requestType = AppShared.KuponyPeciatkyRequestType;
            filename = AppShared.KuponyPeciatkyFileName;
            // A server load starts only when AppShared.timeHasPassed returns true for the current
            // time, the stored last refresh and KuponyMinutesUntilRefresh. Otherwise the tab shows
            // what AppShared already holds and the spinner is never started.
            if (AppShared.timeHasPassed(new Date(), LastRefresh, AppShared.KuponyMinutesUntilRefresh))
            {
                //provede request na server na aktualizaci dat
                swipeLayout.setRefreshing(true);
                // Adapter is assigned only further down in onCreateView, so this listener relies
                // on being called after onCreateView returns. The spinner started above is stopped
                // in both the success and the error listener.
                AppShared.loadPeciatkyCoupons(getActivity(), new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if(ventureId != 0)
                        {
                            //tab je filtrovany podle podniku, seznam se naplni znovu
                            coupons.clear();
                            // coupons is emptied first, then passed to
                            // AppShared.filterListByVentureId together with the parsed response
                            // and ventureId to be refilled, so entries from the earlier load are
                            // not kept twice.
                            AppShared.filterListByVentureId(AppShared.listFromJSONArray(response), coupons, ventureId);
                            Adapter.notifyDataSetChanged();
                            // The click listener is set again after every change to the list,
                            // because setListViewItemClickListener installs it only while coupons
                            // is non-empty.
                            setListViewItemClickListener();
                            swipeLayout.setRefreshing(false);
                        }
                        else
                        {
                            // Unfiltered, coupons is not touched here; notifying the adapter
                            // redraws from whatever AppShared.KuponyPeciatky holds now.
                            Adapter.notifyDataSetChanged();
                            setListViewItemClickListener();
                            swipeLayout.setRefreshing(false);
                        }

                        //updatne pocet novych kuponu v badgi na tabe
                        try
                        {
                            // The badge count comes from the whole shared list, not from the
                            // filtered coupons. Any exception, such as getActivity() returning
                            // null after the fragment has been detached or a missing action bar,
                            // is caught and leaves the badge as it was.
                            TabUtils.updateTabBadge(getActivity().getActionBar().getTabAt(TAB), AppShared.getNumberOfNewCoupons(AppShared.KuponyPeciatky));
                        }
                        catch (Exception ex)
                        {

                        }


                        if(AppShared.SHOW_LOG)
                            Log.d("extra", response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed load only the spinner stops; coupons and the badge keep
                        // their earlier state.
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        }
        else if (mNum == 1)
        {
            //zkontroluje zda je potreba obnovit data pro tabulku extra kupony a nastavi promenne tomu odpovidajici
            LastRefresh = AppShared.KuponyExtraLastRefresh;

            // Same steps as tab 0, but with the extra coupon list, its refresh time and request
            // type, and tab index 1 for the badge.
            if(ventureId != 0)
                coupons = AppShared.getFilteredListByVentureId(AppShared.KuponyExtra, ventureId);
            else
                coupons = AppShared.KuponyExtra;

            requestType = AppShared.KuponyExtraRequestType;
            filename = AppShared.KuponyExtraFileName;

            if (AppShared.timeHasPassed(new Date(), LastRefresh, AppShared.KuponyMinutesUntilRefresh))
            {
                //provede request na server na aktualizaci dat
                swipeLayout.setRefreshing(true);
                AppShared.loadExtraCoupons(getActivity(), new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if(ventureId != 0)
                        {
                            //tab je filtrovany podle podniku, seznam se naplni znovu
                            coupons.clear();
                            AppShared.filterListByVentureId(AppShared.listFromJSONArray(response), coupons, ventureId);
                            Adapter.notifyDataSetChanged();
                            setListViewItemClickListener();
                            swipeLayout.setRefreshing(false);
                        }
                        else
                        {
                            Adapter.notifyDataSetChanged();
                            setListViewItemClickListener();
                            swipeLayout.setRefreshing(false);
                        }

                        //updatne pocet novych kuponu v badgi na tabe
                        try
                        {
                            TabUtils.updateTabBadge(getActivity().getActionBar().getTabAt(1), AppShared.getNumberOfNewCoupons(AppShared.KuponyExtra));
                        }
                        catch (Exception ex)
                        {

                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        }
        else if (mNum == 2)
        {
            //zkontroluje zda je potreba obnovit data pro tabulku pouzite kupony a nastavi promenne tomu odpovidajici
            LastRefresh = AppShared.KuponyPouziteLastRefresh;

            // Same steps as tab 0, but for the used coupons, and no tab badge is updated after a
            // load.
            if(ventureId != 0)
                coupons = AppShared.getFilteredListByVentureId(AppShared.KuponyPouzite, ventureId);
            else
                coupons = AppShared.KuponyPouzite;

            requestType = AppShared.KuponyPouziteRequestType;
            filename = AppShared.KuponyPouziteFileName;

            if (AppShared.timeHasPassed(new Date(), LastRefresh, AppShared.KuponyMinutesUntilRefresh))
            {
                //provede request na server na aktualizaci dat
                swipeLayout.setRefreshing(true);
                AppShared.loadPouziteCoupons(getActivity(), new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if(ventureId != 0)
                        {
                            //tab je filtrovany podle podniku, seznam se naplni znovu
                            coupons.clear();
                            AppShared.filterListByVentureId(AppShared.listFromJSONArray(response), coupons, ventureId);
                            Adapter.notifyDataSetChanged();
                            setListViewItemClickListener();
                            swipeLayout.setRefreshing(false);
                        }
                        else
                        {
                            Adapter.notifyDataSetChanged();
                            setListViewItemClickListener();
                            swipeLayout.setRefreshing(false);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        }
        else
        {
            // Any other num shows the extra coupon list with requestType 0 and starts no automatic
            // load.
            LastRefresh = AppShared.KuponyExtraLastRefresh;

            if(ventureId != 0)
                coupons = AppShared.getFilteredListByVentureId(AppShared.KuponyExtra, ventureId);
            else
                coupons = AppShared.KuponyExtra;

            requestType = 0;
            filename = AppShared.KuponyExtraFileName;
        }

        // Pull-to-refresh ignores LastRefresh and always requests tabs 0 to 2 from the server,
        // repeating the list handling of the automatic load.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            // The application context is cast to AppShared, so the app's Application class must be
            // AppShared. With no network the spinner stops at once and nothing is requested.
            public void onRefresh()
            {
                //provede request na server podle toho, kterou ze zalozek vybrali
                if(((AppShared)getActivity().getApplicationContext()).isNetworkAvailable())
                {
                    if (mNum == 0)
                    {
                        AppShared.loadPeciatkyCoupons(getActivity(), new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                if(ventureId != 0)
                                {
                                    //tab je filtrovany podle podniku, seznam se naplni znovu
                                    coupons.clear();
                                    AppShared.filterListByVentureId(AppShared.listFromJSONArray(response), coupons, ventureId);
                                    Adapter.notifyDataSetChanged();
                                    setListViewItemClickListener();
                                    swipeLayout.setRefreshing(false);
                                }
                                else
                                {
                                    Adapter.notifyDataSetChanged();
                                    setListViewItemClickListener();
                                    swipeLayout.setRefreshing(false);
                                }

                                try
                                {
                                    TabUtils.updateTabBadge(getActivity().getActionBar().getTabAt(TAB), AppShared.getNumberOfNewCoupons(AppShared.KuponyPeciatky));
                                }
                                catch (Exception e)
                                {

                                }


                                // Once the list has been updated, the tab's coupons are marked as
                                // read on the server. This happens only inside a successful manual
                                // refresh, never after a failed load or after the automatic load
                                // in onCreateView.
                                if(AppShared.SHOW_LOG)
                                    Log.d("extra", response.toString());


                                //odesle request na server, kterym se zaznamena, ze jsou kupony oznaceny jako videne
                                markCouponsAsRead(AppShared.KuponyPeciatkyRequestType, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (AppShared.SHOW_LOG)
                                            Log.d("readCoupons", response.toString());

                                        // The shown flag in AppShared changes only when the
                                        // mark-as-read request succeeds.
                                        AppShared.KuponyPeciatkyaShown = true;
                                        // optInt yields 0 when the reply has no numeric NewCoupons
                                        // value, so such a reply resets the unseen count to 0
                                        // before the notification numbers are refreshed.
                                        AppShared.UNSEEN_COUPONS = response.optInt("NewCoupons");
                                        AppShared.refreshNotificationNumbers(getActivity());
                                    }
                                }, new Response.ErrorListener() {
                                    // A failed mark-as-read is ignored; the shown flag and the
                                    // unseen count keep their old values.
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                swipeLayout.setRefreshing(false);
                            }
                        });
                    }
                    else if (mNum == 1)
                    {
                        AppShared.loadExtraCoupons(getActivity(), new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                if(ventureId != 0)
                                {
                                    //tab je filtrovany podle podniku, seznam se naplni znovu
                                    coupons.clear();
                                    AppShared.filterListByVentureId(AppShared.listFromJSONArray(response), coupons, ventureId);
                                    Adapter.notifyDataSetChanged();
                                    setListViewItemClickListener();
                                    swipeLayout.setRefreshing(false);
                                }
                                else
                                {
                                    Adapter.notifyDataSetChanged();
                                    setListViewItemClickListener();
                                    swipeLayout.setRefreshing(false);
                                }

                                //updatne pocet novych kuponu v badgi na tabe
                                try
                                {
                                    // Tab 1 uses the literal index 1 where tab 0 uses TAB. As in
                                    // the automatic load, any exception here is swallowed.
                                    TabUtils.updateTabBadge(getActivity().getActionBar().getTabAt(1), AppShared.getNumberOfNewCoupons(AppShared.KuponyExtra));
                                }
                                catch (Exception ex)
                                {

                                }


                                //odesle request na server, kterym se zaznamena, ze jsou kupony oznaceny jako videne
                                markCouponsAsRead(AppShared.KuponyExtraRequestType, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (AppShared.SHOW_LOG)
                                            Log.d("readCoupons", response.toString());

                                        // Same as for tab 0, but records the extra tab as shown.
                                        AppShared.KuponyExtraShown = true;
                                        AppShared.UNSEEN_COUPONS = response.optInt("NewCoupons");
                                        AppShared.refreshNotificationNumbers(getActivity());
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                swipeLayout.setRefreshing(false);
                            }
                        });
                    }
                    else if (mNum == 2)
                    {
                        // The used-coupons tab neither updates a badge nor sends a mark-as-read
                        // request after refreshing.
                        AppShared.loadPouziteCoupons(getActivity(), new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                if(ventureId != 0)
                                {
                                    //tab je filtrovany podle podniku, seznam se naplni znovu
                                    coupons.clear();
                                    AppShared.filterListByVentureId(AppShared.listFromJSONArray(response), coupons, ventureId);
                                    Adapter.notifyDataSetChanged();
                                    setListViewItemClickListener();
                                    swipeLayout.setRefreshing(false);
                                }
                                else
                                {
                                    Adapter.notifyDataSetChanged();
                                    setListViewItemClickListener();
                                    swipeLayout.setRefreshing(false);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                swipeLayout.setRefreshing(false);
                            }
                        });
                    }
                }
                else
                {
                    swipeLayout.setRefreshing(false);
                }
            }
        });

        //vytvori adapter
        Adapter = new KuponAdapter(getActivity(), coupons);

        //inicializuje listview
        lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);
        // The adapter receives the coupons list chosen above. Later handlers change that list and
        // then call notifyDataSetChanged on this adapter.
        lView.setAdapter(Adapter);

        //nastavi listener pro kliknuti na polozky
        setListViewItemClickListener();

        //zaregistruje kontext pro listview
        registerForContextMenu(lView);

        lView.setDivider(null);
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {

        //podle mNum znovu vyfiltruje kupony podle podniku
        if(mNum == 0 && ventureId != 0)
        {
            // Only filtered tabs are rebuilt here: coupons is emptied and refilled from the
            // current shared list. Unfiltered tabs already show the shared list itself.
            coupons.clear();
            AppShared.filterListByVentureId(AppShared.KuponyPeciatky, coupons, ventureId);
        }
        else if(mNum == 1 && ventureId != 0)
        {
            coupons.clear();
            AppShared.filterListByVentureId(AppShared.KuponyExtra, coupons, ventureId);
        }
        else if(mNum == 2 && ventureId != 0)
        {
            coupons.clear();
            AppShared.filterListByVentureId(AppShared.KuponyPouzite, coupons, ventureId);
        }

        // onCreateView runs before onResume, so Adapter is set here. The click listener is reset
        // because the list may have gone from empty to non-empty.
        Adapter.notifyDataSetChanged();
        setListViewItemClickListener();

        super.onResume();
    }

    /**
     * nastavuje listener pro kliknuti na polozky v lView
     * */
    private void setListViewItemClickListener()
    {
        //nastavi kliknuti na polozky ve vytvorenem listview
        for(int position = 0; position < coupons.size(); position++)
        {
            // The listener does not depend on the loop index. Each pass replaces the one set
            // before, and an empty list leaves no listener installed.
            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped coupon is looked up by adapter position and handed to the detail
                    // screen through the static AppShared.KuponDetail rather than intent extras,
                    // so it must be set before startActivity.
                    Intent intent = new Intent(getActivity(), KuponDetailActivity.class);

                    //cely json objekt kuponu se preda do detailu
                    AppShared.KuponDetail = (JSONObject)Adapter.getItem(position);

                    //kupon z tabulky pouzitych kuponu se oznaci jako pouzity
                    if(requestType == AppShared.KuponyPouziteRequestType)
                        try {
                            // JSONObject.put changes the coupon object itself, so the Used flag
                            // stays on that object after the detail screen closes.
                            AppShared.KuponDetail.put("Used", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    //spusti aktivitu s detailem kuponu
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * odesle request na server, kterym oznaci kupony daneho typu jako prectene
     *
     * @param type Request parameter Type
     * @param successListener listener pro response
     * @param errorListener listener pro error
     * */
    private void markCouponsAsRead(int type, Response.Listener successListener, Response.ErrorListener errorListener)
    {
        // Builds the body {"Type": type}; for example, type 3 gives {"Type":3}. It is posted to
        // AppShared.COUPONS_READ with AppShared.token and AppShared.mRequestQueue.
        JSONObject params = new JSONObject();
        try {
            params.put("Type", type);
        } catch (JSONException e) {
            // If put fails, the error is only printed and the request is still sent with params as
            // it stands.
            e.printStackTrace();
        }

        JsonObjectRequestSecure jsonObjectRequestSecure =new JsonObjectRequestSecure(Request.Method.POST, AppShared.COUPONS_READ, params, AppShared.token, successListener, errorListener, AppShared.mRequestQueue);
        jsonObjectRequestSecure.start();
    }
}
