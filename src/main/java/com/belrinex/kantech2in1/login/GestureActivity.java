/*
 * Runs the gesture screen that either records a new gesture or checks a stored one, then continues
 * the login flow based on how the gesture fragment calls back. Intent extras set the mode flags:
 * isStart, isCreate and isRelog. A matched gesture gathers server and user details, from
 * StaticDatas.curServer or from the default row of the Servers table, validates them, saves them
 * through LoginActivity, and then either calls the Login web service or moves to the next screen.
 * The login call runs in an AsyncTask whose reply is parsed by LoginXmlHandler and mapped to an
 * alert, the session-full screen or the next page.
 */
package com.belrinex.kantech2in1.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belrinex.kantech2in1.GestureFragment;
import com.belrinex.kantech2in1.MainSplitActivity;
import com.belrinex.kantech2in1.MainTabsActivity;
import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.SplashScreenActivity;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.UserServerInfoFragment;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.LoginXmlHandler;
import com.belrinex.kantech2in1.xml.ParserHelper;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class GestureActivity extends FragmentActivity implements GestureFragment.GestureFragmentListener {
    static final String TAG = "GestureActivity";

    public static final int REQUEST_SPLASH = 0;

    /**
     * isStart defaults to true and isCreate to true when the intent carries no extras; isRelog
     * defaults to false.
     */
    boolean isStart;
    boolean isCreate;
    boolean isRelog;

    private final static int CONTENT_VIEW_ID = 10101010;

    GestureFragment newFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isTabletDevice(getResources())) {
            StaticDatas.isTabletDevice = true;
        } else {
            StaticDatas.isTabletDevice = false;
        }

        Utils.setScreenOrientation(StaticDatas.isTabletDevice, GestureActivity.this);
        Log.d(TAG, "StaticDatas.isTabletDevice=" + StaticDatas.isTabletDevice);
        setContentView(R.layout.gesture_start_view);

        // When the activity is a fresh start and a gesture is already stored, isCreate is forced
        // to false, so the fragment checks the gesture instead of asking for a new one.
        isStart = getIntent().getBooleanExtra("isStart", true);
        isCreate = getIntent().getBooleanExtra("isCreate", true);
        if (isStart) {
            String oldPsw = retrieveGesturePassage();
            if (!oldPsw.equals("")) {
                isCreate = false;
            }
        }
        if (isStart) {
            Intent i = new Intent(this, SplashScreenActivity.class);
            startActivityForResult(i, REQUEST_SPLASH);
            Log.i(TAG, "splash!");
        }
        isRelog = getIntent().getBooleanExtra("isRelog", false);
        // The layout must contain a fragment with this id, because the next call uses it with no
        // null check.
        newFragment = (GestureFragment) getSupportFragmentManager().findFragmentById(R.id.gest_start_frag);
        newFragment.startGesturePage(isCreate);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private String retrieveGesturePassage() {
        SharedPreferences prefs = getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
        // Returns an empty string when no gesture has been saved, which is what onCreate tests
        // for.
        String oldPsw = prefs.getString("passage", "");
        return oldPsw;
    }

    /**
     * Shared listener used for validation prompts; a click sends the user to the login page with
     * the info panel shown.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startLoginPage(true);
        }
    };

    /**
     * Collects the server name, host, port, user name and password, and returns whether
     * checkLoginInfo accepts them. The source is StaticDatas.curServer when it is set; otherwise
     * the database is opened, upgradeMyDB is run with the saved credentials, the default servers
     * are queried, and curServer is checked again before the first default row is used. On success
     * both the server and login details are saved.
     */
    private boolean containsLoginInfos(DialogInterface.OnClickListener aListener) {
        String srvName = "";
        String srvUrl = "";
        String port = "";
        String userName = "";
        String psw = "";
        if (StaticDatas.curServer != null) {
            srvName = StaticDatas.curServer.getServerName();
            srvUrl = StaticDatas.curServer.getUrl();
            port = "";
            if (StaticDatas.curServer.getUrl().indexOf("//") != -1) {
                String temp = srvUrl.substring(srvUrl.indexOf("//"));
                port = temp.indexOf(":") != -1 ? temp.substring(temp.indexOf(":") + 1) : "";
            }
            srvUrl = StaticDatas.curServer.getUrl();
            if (StaticDatas.curServer.getUrl().indexOf("//") != -1 && srvUrl.indexOf(":") != -1) {
                String temp = srvUrl.substring(srvUrl.indexOf("//") + 2);
                srvUrl = temp.indexOf(":") != -1 ? temp.substring(0, temp.indexOf(":")) : temp;
            }

            userName = StaticDatas.curServer.getUserName();
            psw = StaticDatas.curServer.getPassWord();
        } else {
            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open(0);

            SharedPreferences sp = getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
            String savedUserName = sp.getString("username", "");
            String savedPassword = sp.getString("password", "");

            db.upgradeMyDB(savedUserName, savedPassword);

            String whereClause2 = "isDefault=1";
            Cursor cTemp = db.searchEntry(true, "Servers", null, whereClause2, null, null, null, null, null);
            db.close();

            if (StaticDatas.curServer != null) {
                srvName = StaticDatas.curServer.getServerName();
                srvUrl = StaticDatas.curServer.getUrl();
                port = "";
                if (StaticDatas.curServer.getUrl().indexOf("//") != -1) {
                    String temp = srvUrl.substring(srvUrl.indexOf("//"));
                    port = temp.indexOf(":") != -1 ? temp.substring(temp.indexOf(":") + 1) : "";
                }
                Log.d("GESTURE", "port=" + port);
                srvUrl = StaticDatas.curServer.getUrl();
                if (StaticDatas.curServer.getUrl().indexOf("//") != -1 && srvUrl.indexOf(":") != -1) {
                    String temp = srvUrl.substring(srvUrl.indexOf("//") + 2);
                    srvUrl = temp.indexOf(":") != -1 ? temp.substring(0, temp.indexOf(":")) : temp;
                }

                userName = StaticDatas.curServer.getUserName();
                psw = StaticDatas.curServer.getPassWord();
            } else if (cTemp.getCount() != 0) {
                srvName = cTemp.getString(0);
                srvUrl = cTemp.getString(1);
                // The HTTPS flag is set from the stored URL only on this path, and it is then
                // passed to saveServerInfos.
                StaticDatas.useHttps = srvUrl.toLowerCase().contains("https");
                port = "";
                if (cTemp.getString(1).indexOf("//") != -1) {
                    String temp = srvUrl.substring(srvUrl.indexOf("//"));
                    port = temp.indexOf(":") != -1 ? temp.substring(temp.indexOf(":") + 1) : "";
                }
                Log.d("GESTURE", "port=" + port);
                srvUrl = cTemp.getString(1);
                if (cTemp.getString(1).indexOf("//") != -1 && srvUrl.indexOf(":") != -1) {
                    String temp = srvUrl.substring(srvUrl.indexOf("//") + 2);
                    srvUrl = temp.indexOf(":") != -1 ? temp.substring(0, temp.indexOf(":")) : temp;
                }

                userName = cTemp.getString(3);
                psw = cTemp.getString(4);
            }
        }
        boolean ifExist = false;
        // A null listener selects the checkLoginInfo overload that takes no context, port or
        // listener; gestureMatched passes null on a fresh start in create mode.
        if (aListener == null) {
            ifExist = UserServerInfoFragment.checkLoginInfo(userName, psw, srvName, srvUrl);
        } else {
            ifExist = UserServerInfoFragment.checkLoginInfo(this, userName, psw, srvName, srvUrl, port, aListener);
        }
        if (ifExist) {
            LoginActivity.saveServerInfos(srvUrl, port, srvName, StaticDatas.useHttps, userName, psw, this);
            LoginActivity.saveLoginInfos(userName, psw, getApplicationContext());
        }
        return ifExist;
    }

    private void startLoginPage(boolean showInfo) {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("showLoginInfo", showInfo);
        startActivity(i);
        finish();
    }

    private void login() {
        SharedPreferences prefs = getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // Packs the arguments as URL, query string and method, which is the order doInBackground
        // reads from params[0..2]; the stored credentials are URL-encoded before they are joined.
        String[] params2 = new String[] { StaticDatas.WebServiceUrl + "Login", "userName=" + Uri.encode(username) + "&password=" + Uri.encode(password), "GET" };

        new LoginRequestTask(GestureActivity.this, new LoginXmlHandler()).execute(params2);
    }

    public void nextPage() {
        // In relog mode the activity returns RESULT_OK to its caller instead of opening
        // SecondAccessLoginActivity.
        if (isRelog) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        Intent i = new Intent(this, SecondAccessLoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Only builds the intent, choosing the split layout for tablets and the tabbed layout
     * otherwise; the caller must start it.
     */
    public static Intent startMainActivity(boolean isTabletDevice, Context ctx) {
        Intent i = null;
        if (isTabletDevice) {
            i = new Intent(ctx, MainSplitActivity.class);
        } else {
            i = new Intent(ctx, MainTabsActivity.class);
        }
        return i;
    }

    public void sessionFullPage() {
        Intent i = new Intent(this, SessionFullActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        return dMetrics;
    }

    @Override
    public void gestureMatched() {
        // In create mode on a fresh start, the stored login details are checked without prompts,
        // and the app either logs in or opens the login page. In create mode outside a fresh
        // start, the activity just finishes. In check mode the listener is passed so validation
        // can prompt, and nothing more happens here when the details are rejected.
        if (isCreate) {
            if (isStart) {
                boolean isOk = containsLoginInfos(null);
                if (isOk) {
                    login();
                } else {
                    startLoginPage(true);
                }
            } else {
                finish();
            }

        } else {
            boolean isOk = containsLoginInfos(listener);
            if (isOk && isRelog) {
                login();
            } else if (isOk) {
                nextPage();
            }
        }
    }

    @Override
    public void gestureDismatched(int failTimes) {
        // A count of 2 or more, or a negative count, clears the saved user name and password and
        // sends the user to the login page without the info panel; lower counts only offer a
        // retry.
        if (failTimes >= 2 || failTimes < 0) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.saveLoginInfos("", "", GestureActivity.this);
                    startLoginPage(false);
                }
            };
            Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_userinfo_cleaned));
        } else {
            newFragment.showRetryDialog();
        }
    }

    /**
     * Runs the request off the UI thread and shows a modal progress dialog from onPreExecute until
     * onPostExecute.
     */
    private class LoginRequestTask extends AsyncTask<String, ResponseBody, ResponseBody> {
        private ProgressDialog progressDialog;
        private Context context;
        private LoginXmlHandler handler;

        public LoginRequestTask(Context ctx, LoginXmlHandler xml) {
            context = ctx;
            handler = xml;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.msg_load), true);
        }

        @Override
        protected ResponseBody doInBackground(String... params) {
            ResponseBody result = null;
            try {
                // Only "GET" and "PUT" are handled, so any other method string returns null, as
                // does any caught exception.
                if (params[2].equals("GET")) {
                    result = RequestHelper.requestGet(params[0], params[1]);
                } else if (params[2].equals("PUT")) {
                    result = RequestHelper.requestPut(params[0], params[1]);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResponseBody result) {
            progressDialog.dismiss();
            // A null result is reported as "no connexion" when no active network exists, and as a
            // login connection error otherwise; both alerts lead back to the login page.
            if (result == null) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLoginPage(true);
                    }
                };
                if (!(RequestHelper.hasConnexion(GestureActivity.this))) {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_no_connexion));
                } else {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_login_connexion_error));
                }
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLoginPage(true);
                    }
                };
                boolean parsed = false;
                // Only a 200 response is parsed, and any other status falls through to the
                // server-error alert.
                if (result.getStatusCode() == HttpStatus.SC_OK) {
                    try {
                        ParserHelper.parse(result.getInputStream(), handler);
                        parsed = true;
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!parsed) {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_server_error));
                } else if (handler.isSessionFull()) {
                    sessionFullPage();
                } else if (handler.getMessage().contains("SMARTLINK_INVALID_LOGINNAME")) {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_error_username));
                } else if (handler.getMessage().contains("SMARTLINK_INVALID_LOGIN")) {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_error_username_password));
                } else if (handler.getMessage().contains("SMARTLINK_INVALID_PASSWORD")) {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_error_password));
                } else if (handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION")) {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, getResources().getString(R.string.msg_error_server_unavailable));
                } else if (handler.getMessage().contains("SMARTLINK_NETWORK_ERROR")) {
                    Utils.showSimpleAlert(GestureActivity.this, null, getResources().getString(R.string.msg_error_server_network));
                } else if (StaticDatas.SessionKey != null) {
                    nextPage();
                } else {
                    Utils.showSimpleAlert(GestureActivity.this, listener, null, handler.getMessage());
                }
            }
        }
    };
}
