/*
 * Runs a tic-tac-toe board of nine image cells against either a built-in computer player or a
 * remote player reached over Wi-Fi or Bluetooth, and keeps session scores, lifetime totals,
 * sounds, ads and Google Play Games sign-in around it. A tap marks a cell. After a short delay on
 * a worker thread, the UI thread checks for a win and then either sends the move to the remote
 * side or lets computerMove answer; finishRound scores the round, saves stats and asks to play
 * again. Each cell's MARK tag holds its state, and EMPTY is the shared sentinel for cells, marks,
 * chosen cells and lastResult. Network games exchange short colon-separated text messages that
 * receiveMessage dispatches, and a Ready handshake from both sides must complete before startGame
 * resets the board.
 */
package com.solrovik.tictactoe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.InetAddress;
import java.util.Random;

/**
 * Serves as the message listener for the Wi-Fi and Bluetooth connectors, which are both
 * constructed with this activity, and receives runtime permission results, which it forwards to
 * the Bluetooth game.
 */
public class MainActivity  extends Activity implements WifiGameConnector.MessageListener, ActivityCompat.OnRequestPermissionsResultCallback, BluetoothGame.MessageListener

{
	//Request codes
	private static final int RC_MULTI = 2;
	static final int RC_ENABLE_BLUETOOTH = 5;
	static final int RC_DISCOVERABLE = 6;
	/**
	 * Used by signIn when silent sign-in fails; the result is read in the RC_SIGN_IN branch of
	 * onActivityResult.
	 */
	private static final int RC_SIGN_IN = 7;
	/**
	 * These two codes only open the Play Games screens; onActivityResult has no branch for them,
	 * so their results reach only the superclass.
	 */
	private static final int RC_SHOWACHIEVEMENTS = 9003;
	private static final int RC_UNUSED = 9004;

	//Marker for an empty cell or an unset mark/result
	private static final int EMPTY = 99;

	/**
	 * Board cells in row-major order: layoutCells places cell i below cell i-3 and right of cell
	 * i-1, so indices 0 to 2 form the top row. Each cell carries an INDEX tag with its position
	 * and a MARK tag holding EMPTY or a mark value.
	 */
	private ImageView[] cells;
	/**
	 * Both arrays are indexed by a mark value, so every mark passed to them must be 0 or 1; myMark
	 * and opponentMark come from SettingsStore.CROSS and NOUGHT in loadPrefs.
	 */
	private int[] markImages = {R.drawable.cross,R.drawable.nought};
	private int[] winMarkImages = {R.drawable.crosswin, R.drawable.noughtwin};
	/**
	 * Stays EMPTY until the first loadPrefs. loadPrefs compares the old value with the stored one
	 * to detect a changed mark, and ignores the change while the old value is still EMPTY.
	 */
	private int myMark = EMPTY;
	int opponentMark = EMPTY;
	/**
	 * In local play, true when the player opened the current round. resetBoard flips it every
	 * round so the opener alternates, and computerMove reads it to know who started.
	 */
	private boolean myTurn;
	/**
	 * Session scores shown in the three labels. They survive recreation through the saved instance
	 * state, are cleared by resetSession and showReadyDialog, and deviceWins also counts wins by a
	 * network opponent.
	 */
	private int playerWins = 0;
	private int deviceWins = 0;
	private int ties = 0;
  private String playerName;
  /**
   * Shown on the opponent score label. Connected replaces it with the remote player's name, and
   * resetSession sets it back.
   */
  private String opponentName= "Device";
	private SoundPool soundPool;
	private int myMoveSound;
	private int opponentMoveSound;
	private int winSound;
	private int loseSound;
	private boolean soundOn;
  /**
   * Picks the Bluetooth channel in sendMessage and disconnect. It can be true during Bluetooth
   * setup, before any Connected message has arrived.
   */
  private boolean bluetoothMode = false;
  /**
   * Set only by showReadyDialog after a Connected message and cleared by resetSession. While true,
   * taps send moves to the opponent instead of triggering computer replies, and no interstitial is
   * shown after a local win.
   */
  private boolean connected = false;
	private WifiGameConnector network;
	private BluetoothGame bluetooth;
	private ProgressDialog progressDialog;
  /**
   * Two halves of the between-rounds Ready handshake: each side sets its own flag, and startGame
   * runs on whichever event completes the pair.
   */
  private boolean opponentReady = false;
  private boolean localReady = false;
	private FirebaseAnalytics analytics;
  private GoogleSignInAccount account; //Instance of current logged in user
	/**
	 * Lifetime totals: loadPrefs loads them from SettingsStore, and AppUtils.saveStats writes them
	 * after every round, together with the streaks.
	 */
	private int totalGames = 0;
	private int totalWins = 0;
	private int totalDeviceWins = 0;
	private int totalTies = 0;
	/**
	 * Counts only the local player's taps in the current round and is reset by resetBoard;
	 * unlockAchievements uses it for the four-move-win achievement.
	 */
	private int moveCount = 0;
	/**
	 * Consecutive wins or losses. A win clears loseStreak, a loss clears winStreak, and a tie
	 * clears both.
	 */
	private int winStreak = 0;
	private int loseStreak = 0;
	/**
	 * Network turn order: 1 means the opponent opens the next board, 0 means the local player
	 * does. Connected sets it, and startGame flips it before each later round.
	 */
	private int firstTurn;
	private Menu optionsMenu;
	/**
	 * Music-stream volume captured just before an interstitial is shown and written back in
	 * onAdClosed.
	 */
	private int savedVolume;
	/**
	 * 0 for a local win, 1 for a loss to the computer, 2 for a tie, EMPTY while the round is open.
	 * finishRound picks its scoring case from it, and saveStats and unlockAchievements read it.
	 */
	private int lastResult=EMPTY;

    //Interstitial adMob Ad
  InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Initialize Firebase tracking
		analytics = FirebaseAnalytics.getInstance(this);

		// The layout must be set before any findViewById call below, including the cell lookups,
		// layoutCells and setupAds.
		setContentView(R.layout.activity_main);
    //Allow all operations on the main UI thread, logging violations
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().penaltyLog().build();
    //noinspection NewApi
    StrictMode.setThreadPolicy(policy);

		//Init AdMob
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		//Cell holder
		cells = new ImageView[]{
				findViewById(R.id.Cell1),
				findViewById(R.id.Cell2),
				findViewById(R.id.Cell3),
				findViewById(R.id.Cell4),
				findViewById(R.id.Cell5),
				findViewById(R.id.Cell6),
				findViewById(R.id.Cell7),
				findViewById(R.id.Cell8),
				findViewById(R.id.Cell9)
		};

		//Dynamically set and position cell views
      layoutCells();
		// Sounds are loaded once here and released in onDestroy; every play call relies on the IDs
		// stored by initSounds.
		initSounds();

		//Create ad
		setupAds();

		//Check if this is an update, if so notify
		AppUtils prf = new AppUtils();

		// The stored version picks the dialogs: "0" is treated as a first install and gets the
		// welcome and sign-in prompt, while any other value except 4.0 gets the what's-new dialog.
		// Both branches store the current version, so each dialog appears once.
		String ver = prf.getVersion(this);

		if(ver.equals("0"))
		{
			showFirstRunMessage();
			prf.setVersion(this);
			promptSignIn();
		}
		else if( !ver.equals("4.0"))
		{
			showWhatsNew();
      //Ask for login when updating from v2.1
      if(ver.equals("2.1"))
        promptSignIn();

			prf.setVersion(this);
		}

		// myTurn starts false, so this first reset gives the player the opening move and calls no
		// computerMove. playerName is read later, in onResume's loadPrefs, which redraws the score
		// labels.
		resetBoard();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		//Set reference to pass in between activities
		optionsMenu = menu;
		// The login item's check mark mirrors the stored sign-in flag; setLoginState later updates
		// both through the optionsMenu reference kept here.
		optionsMenu.findItem(R.id.action_login).setChecked(new AppUtils().isSignedIn(this));

		return  true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle menu item selection
		switch(item.getItemId())
		{
			// The leaderboard and achievements screens need the account set by signIn; without
			// one, the user is offered a sign-in instead.
			case R.id.action_leaderboard:

			  //Check if account is not null
				if(account!=null)
					//Show leaderboard
					Games.getLeaderboardsClient(this, account).getLeaderboardIntent(getString(R.string.leaderboard_games_won)).addOnSuccessListener(new OnSuccessListener<Intent>()
					{
			      @Override
			      public void onSuccess(Intent intent)
			      {
			        startActivityForResult(intent, RC_UNUSED);
			      }
			    });
				else
				{
					showNotLoggedIn();
				}
				return true;

			case R.id.action_achievements:

				//Check if account is not null
				if(account!=null)
					//Show achievements
					Games.getAchievementsClient(this, account).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
			      @Override
			      public void onSuccess(Intent intent)
			      {
			              startActivityForResult(intent, RC_SHOWACHIEVEMENTS);
			      }
			  });
				else
				{
					showNotLoggedIn();
				}
				return true;

			case R.id.action_login:
					// A checked item means signed in. Unchecking it starts the sign-out and stores
					// false at once, while account is only cleared when the sign-out task
					// completes; an unchecked item starts signIn.
					if (item.isChecked())
					{	item.setChecked(false);
				  	GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
				    	.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>()
			        {
			          @Override
			          public void onComplete(Task<Void> task)
			          {
			            // At this point, the user is signed out.
				          account = null;
				          Toast.makeText(MainActivity.this, "Signed out of Google Play Games.", Toast.LENGTH_SHORT).show();
			          }
			        });

              //Save new sign in result to shared prefs
              new AppUtils().saveSignIn(this,false);

					}
					else
						signIn();
				return true;

			case R.id.action_showstats:
				showStats();
				return true;

			case R.id.action_rateme:
				// Once the app is marked rated, the user is told so, but accepting that dialog
				// still opens the rating page.
				if(!new AppUtils().isRated(this))
					openRatingPage();
				else
					showAlreadyRated();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	//Listen for back button, if pressed show exit dialog
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Checking the repeat count opens one dialog per press, even when the key is held down.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Exit Tic-Tac-Toe?").setTitle("Exit" )
					.setCancelable(false);

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					//Tell the opponent and close the connection of a network game first
					leaveGame();
					MainActivity.this.finish();
				}
			});

			builder.setNegativeButton("No",  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) { }
			});

			builder.create().show();

			//Consume the key so the activity only closes from the dialog
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restores only the session scores; the board, the marks and any network session start
		// fresh.
		playerWins = savedInstanceState.getInt("PLAYER_SCORE");
		deviceWins = savedInstanceState.getInt("DEVICE_SCORE");
		ties = savedInstanceState.getInt("TIE_SCORE");

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so returning from OptionsActivity applies a changed name, sound
		// setting or mark.
		loadPrefs();

    // A stored signed-in flag repeats the sign-in on every resume, so account is filled in again
    // after recreation.
    if(new AppUtils().isSignedIn(this))
      signIn();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("PLAYER_SCORE", playerWins);
		outState.putInt("DEVICE_SCORE", deviceWins);
		outState.putInt("TIE_SCORE", ties);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		//Free the sounds' audio resources; a recreated activity loads its own
		soundPool.release();
		super.onDestroy();
	}

	//***************CALLBACK METHODS**********************

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Each branch below handles one request code; unknown codes fall through the switch with
		// nothing done.
		super.onActivityResult(requestCode, resultCode,intent);

		//Check requestCode to determine which callback this is
		switch(requestCode)
		{
			// Any exception in this branch, such as an unresolvable address, is logged and the
			// multiplayer setup is abandoned.
			case RC_MULTI:
				try
				{
					// Any running game is torn down first, and that also clears the session scores
					// through resetSession.
					if(resultCode==RESULT_OK)
					{
						//First disconnect current game
						disconnect();

						// The mode extra is 2 for Wi-Fi and 1 for Bluetooth; the default of 99
						// matches neither, so no connector is created.
						int mode = intent.getIntExtra("mode", 99);

						//Instantiate network game with appropriate argument
						if(mode==2) //WiFi
						{
							// Without the manual flag the connector is created with no address;
							// with it, the IP extra is resolved and passed in.
							if (!intent.getBooleanExtra("manual", false))
								network = new WifiGameConnector(this, playerName, false, null);
							else
								network = new WifiGameConnector(this, playerName, true, InetAddress.getByName(intent.getStringExtra("IP")));
						}
            else if(mode==1) //Bluetooth
            {
              // The constructor is given the player name. If ensureBluetoothEnabled returns false,
              // bluetoothMode stays false here.
              bluetooth=new BluetoothGame(this, playerName);
              //Start bluetooth only if bluetooth is on
              if(bluetooth.ensureBluetoothEnabled())
              {
                bluetoothMode=true;
                bluetooth.checkLocationPermission();
              }
            }

						Log.i("RESULT-MODE", String.valueOf(intent.getIntExtra("mode", 999)));
						if(intent.getStringExtra("IP")!=null)
							Log.i("RESULT-IP", intent.getStringExtra("IP"));
					}

					if(resultCode==RESULT_CANCELED)
						Log.i("MULTI RESULT","CANCELED");
			}
			catch(Exception e)
			{	Log.d("onActivityResult", e.toString()); }
			break;

      //Result of the Google login flow
		  case RC_SIGN_IN:
		    // On success the account is kept and the login item checked. Otherwise the item is
		    // unchecked and the status message is shown, or a generic error string when that
		    // message is null or empty.
		    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
		    if (result.isSuccess())
		    {
		      // The signed in account is stored in the result.
		      account = result.getSignInAccount();
		      setLoginState(true);
		    }
		    else
		    {
		      setLoginState(false);
		      String message = result.getStatus().getStatusMessage();
		      if (message==null || message.isEmpty())
		        message = getString(R.string.signin_other_error);

		      new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
		    }
			break;

			// Runs after the user answers the request to turn Bluetooth on. It relies on bluetooth
			// having been created in the RC_MULTI branch.
			case RC_ENABLE_BLUETOOTH:
				// checkLocationPermission continues the same setup that the RC_MULTI branch starts
				// when Bluetooth is already on.
				if(resultCode==RESULT_OK)
					bluetooth.checkLocationPermission();
				break;

      case RC_DISCOVERABLE:
        // Any result except RESULT_CANCELED counts as acceptance and starts the search.
        if(resultCode!=RESULT_CANCELED)
        {
          bluetoothMode=true;
          bluetooth.startSearch();
        }
        break;

		}
	}

  //*****************GENERAL METHODS**************************

	public void onCellTapped(View v)
	{
		// Each cell's onClick leads here. The cell's tags, not its view ID, say where it is and
		// what it holds.
		final ImageView cell = (ImageView)v;

    // A cell that already holds a mark is ignored, so marks can't be overwritten and moveCount
    // counts only real moves.
    if((Integer)cell.getTag(R.id.MARK)!=EMPTY)
      return;

    moveCount++;

		if(soundOn)
      soundPool.play(myMoveSound, 1, 1, 0, 0, 1);

		// myMark indexes markImages directly, so it must already be 0 or 1, which loadPrefs
		// ensures on resume.
		cell.setImageResource(markImages[myMark]);
		cell.setTag(R.id.MARK, myMark);
		// Cells stay disabled through the delay and the reply, so a second tap can't land before
		// this one is judged. The opponent's move, computerMove or the next board re-enables them.
		setCellsEnabled(false);

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				synchronized(this)
				{
					//Wait a little before checking
					SystemClock.sleep(200);

					// The worker thread only waits; the win check, message sending and every view
					// update run back on the UI thread.
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								//If multiplayer game, send message to opponent
								if(connected)
									sendMessage("Tapped:" + cell.getTag(R.id.INDEX));

								//Check if move caused a win
								if(checkWinner())
								{
									// The round count is taken before finishRound adds this round.
									// With 5 rounds already played, this win goes through
									// showAdOrNextRound; with 4 or 6, or in any networked game, it
									// goes straight to finishRound.
									lastResult=0;
                  if(soundOn)
  									soundPool.play(winSound, 1, 1, 0, 0, 1);

									//Show ad if it is loaded, otherwise go to next round
									if(!((playerWins+deviceWins+ties)>0 && ((playerWins+deviceWins+ties)%5)==0) || connected)
  									finishRound();
									else
    								showAdOrNextRound();
								}
                //Else if multiplayer mode, check for tie game and send tie message
								else if(connected)
								{
									//Check if board is full, then it is a tie game
								  boolean isTie=true;
								  // In network play, a full board with no local win ends as a tie
								  // on the device that made the last move, and finishRound sends
								  // Tie to the other side.
								  for(int i=0;i<9;i++) {
                    if ((int)cells[i].getTag(R.id.MARK)==EMPTY)
                    {	isTie=false;
                      break;
										}
									}

								  // A board that is not full leaves the cells disabled until the
								  // opponent's Tapped message arrives.
								  if(isTie)
                  {	lastResult=2;
										finishRound();
                  }
								}
                //Else if not networked, do the computer's move and reset board if computer won
								else
								{
								//Do computer's move, if nobody else has won already
									if( computerMove())
									{
										// computerMove returns true only when it completed a line,
										// so this branch scores a loss. Its tie path returns false
										// after it has already called finishRound itself.
										lastResult=1;

                    if(soundOn)
                      soundPool.play(loseSound, 1, 1, 0, 0, 1);

                    //Show ad if it is loaded, otherwise go to next round
                    if((playerWins+deviceWins+ties)>0 && ((playerWins+deviceWins+ties)%5)==0 )
                      showAdOrNextRound();
                    else
                      finishRound();
                  }
									else
										setCellsEnabled(true); //Re-enable cells if not
								}
							}
							catch(Exception e)
							{ Log.i("CellTapped", e.toString());	 }
						}
					});

				}
			}
		};

		// The thread runs once per tap and ends after handing its work to the UI thread.
		thread.start();
	}
	
	/**
	 * Flags the cells holding myMark and tests the eight lines in a fixed order; only the first
	 * complete line is highlighted. Only the local mark is examined, so in network play each
	 * device detects only its own wins and learns of the other's through You Lose.
	 */
	private boolean checkWinner()
	{
		boolean isWinner = true;
		boolean[] mark = {false,false,false,false,false,false,false,false,false};

		//Check for current player's selected tiles
		for(int i = 0;i<9;i++)
		{
			if((int)cells[i].getTag(R.id.MARK)==myMark)
				mark[i]=true;
		}

		//If matches a set of winning tiles, highlight and return true
		if(mark[0] && mark[1] && mark[2])       //Top row
			highlightLine(0,1,2,myMark);
		else if(mark[0] && mark[3] && mark[6])  //Left column
			highlightLine(0,3,6,myMark);
		else if(mark[0] && mark[4] && mark[8])  //Diagonal
			highlightLine(0,4,8,myMark);
		else if(mark[1] && mark[4] && mark[7])  //Middle column
			highlightLine(1,4,7,myMark);
		else if(mark[2] && mark[4] && mark[6])  //Reverse diagonal
			highlightLine(2,4,6,myMark);
		else if(mark[2] && mark[5] && mark[8])  //Right column
			highlightLine(2,5,8,myMark);
		else if(mark[3] && mark[4] && mark[5])  //Middle row
			highlightLine(3,4,5,myMark);
		else if(mark[6] && mark[7] && mark[8])  //Bottom row
			highlightLine(6,7,8, myMark);
		else
		  isWinner=false;
		
		return isWinner;
	}
	
	/**
	 * In network play, the local side sends Ready and then starts only if the opponent's Ready
	 * already arrived; otherwise it waits in a dialog until receiveMessage sees that Ready. Local
	 * play simply resets the board.
	 */
	private void playAgain()
	{
		//If network game, send Ready message
    if(connected)
    {
      localReady = true;
      sendMessage("Ready");

      //If opponent ready as well start game
      if (opponentReady)
			startGame();
      else  //Else wait for opponent
        showWaitingDialog();
    }
    else
      resetBoard();
	}
	
	/**
	 * The sum is taken before this round is counted. At the end of the fifth round it is 4, so an
	 * interstitial is requested if none is loaded; at the end of the sixth it is 5, and the
	 * callers route through showAdOrNextRound.
	 */
	private void finishRound()
	{
		//Request an ad every 4 rounds if none is loaded
		if((playerWins+deviceWins+ties)>0 && ((playerWins+deviceWins+ties)%4)==0 && !interstitialAd.isLoaded())
		{  Log.i("GAMEOVER","Requesting Ad");
			requestAd();
		}

		// Both ready flags are cleared, so a new Ready exchange is needed before the next
		// networked board.
		opponentReady = false;
    localReady = false;
		String message="";

		switch(lastResult)
		{
			// In network play the loser is told with You Lose, and its opponentWon scores the
			// round from its own side.
			case 0: //players win
        if(connected)
          sendMessage("You Lose");
				playerWins++;
				totalWins++;
				winStreak++;
				loseStreak = 0;
				((TextView)findViewById(R.id.lblPlayerScore)).setText(String.format(getString(R.string.scoreString), playerName, playerWins));
				message="You Win!" + "\n\n" + "Play Again?";
				break;

			// Only a computer win reaches this case, so the label is written with the fixed name
			// Device; network losses are scored by opponentWon.
			case 1: //device win
				deviceWins++;
				totalDeviceWins++;
				loseStreak++;
				winStreak = 0;
				((TextView)findViewById(R.id.lblOtherScore)).setText(String.format(getString(R.string.scoreString), "Device", deviceWins));
				message="You Lose!" +  "\n\n" + "Play Again?";
				break;

			// Sending Tie lets the other device score the same tie through handleTie.
			case 2: //tie
				if(connected)
					sendMessage("Tie");
				ties++;
				totalTies++;
				winStreak = 0;
				loseStreak = 0;
  			((TextView)findViewById(R.id.lblTieScore)).setText(String.format(getString(R.string.scoreString), "Tie", ties));
  			message="Tie!" +  "\n\n" + "Play Again?";
				break;

			case EMPTY:
				break;
		}

		// The round is counted whatever the result, and saveStats reads lastResult to decide on a
		// leaderboard submission.
		totalGames++;
		saveStats();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle("Game Over")
				.setCancelable(false);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Yes starts the ready handshake or a local reset; No leaves any network session
				// and leaves the cells disabled.
				playAgain();
			}
		});

		builder.setNegativeButton("No",  new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{	leaveGame();	}
		});

		builder.create().show();
	}
	
	//Makes the computer's move, returns true if the computer completed a line
	private boolean computerMove()
	{
    // Cells are disabled while the computer decides; the placement step below enables them again.
    setCellsEnabled(false);
	  //Variables to store results and track open cells
		boolean[] emptyCells = {false,false, false, false, false, false, false, false, false};
		boolean[] otherCells = {false, false, false, false, false, false, false, false, false};
		boolean[] myCells = {false, false, false, false, false, false, false, false, false};
		// moveCell stays EMPTY until a rule picks a cell, and every later rule checks that first.
		// numEmpty stays 0 after a random first move, which keeps the tie check and the
		// single-cell rule from firing.
		int numEmpty = 0, numMine=0, moveCell=EMPTY;
		boolean moved=false;

		//Count cells chosen by the player
		for(int i = 0;i<9;i++)
		{
			// numMine is 0 when the computer opens the round and 1 after the player's opening
			// mark; these two cases take the random first move, and the loop retries until it hits
			// an empty cell.
			if((int)cells[i].getTag(R.id.MARK)==myMark)
        numMine++;
		}

		//On the computer's first move, pick a random empty cell
		if(numMine==0 || (numMine==1 && myTurn))
		{	while((int)cells[moveCell=randomCell()].getTag(R.id.MARK)!=EMPTY);	//Choose from cells[] with flag not set
		}
		else
		{
			//Sort cells into the player's, the computer's and empty ones
			for(int i = 0;i<9;i++)
			{
				// Cells are sorted by their MARK tag; any value other than the two marks counts as
				// empty.
				if((int)cells[i].getTag(R.id.MARK)==myMark)
					myCells[i]=true;
				else if((int)cells[i].getTag(R.id.MARK)==opponentMark)
					otherCells[i]=true;
				else
				{	emptyCells[i]=true;
	        numEmpty++;
				}
			}
		}

		// When the player opened, the player's fifth mark fills the board: numMine is 5 and
		// numEmpty is 0, so the round ends as a tie before any search, and returning false keeps
		// onCellTapped from scoring a loss.
		if(numMine>1 && numEmpty==0 && myTurn)
		{
			lastResult=2;
			
			//Show ad every 5 rounds, otherwise go to next round
			if((playerWins+deviceWins+ties)>0 && ((playerWins+deviceWins+ties)%5)==0)
				showAdOrNextRound();
			else
				finishRound();

			return false;
		}
		
		//Check for potential win condition for opponent
		if(otherCells[0])
		{
			// Win search: for each computer mark, look for a second computer mark on a shared line
			// whose third cell is empty. Example: the computer holds 2 and 4 with 6 empty, the
			// block for cell 2 picks 6 and highlights 2-4-6. A hit sets moved, so the ordinary
			// placement below is skipped and the win shows through the highlighted images.
			if(otherCells[1] && emptyCells[2])
			{		moveCell = 2;	highlightLine(0,1,2,opponentMark);	moved=true;	}
			else if(otherCells[2] && emptyCells[1])
			{	moveCell = 1;	highlightLine(0,1,2,opponentMark);	moved=true;		}
			else if(otherCells[3] && emptyCells[6])
			{   moveCell = 6;	highlightLine(0,3,6,opponentMark);	moved=true;		}
			else if(otherCells[4] && emptyCells[8])
			{	moveCell = 8;	highlightLine(0,4,8,opponentMark);	moved=true;			}
			else if(otherCells[6] && emptyCells[3])
			{	moveCell = 3;	highlightLine(0,3,6,opponentMark);	moved=true;			}
			else if(otherCells[8] && emptyCells[4])
			{	moveCell = 4;	highlightLine(0,4,8,opponentMark);	moved=true;			}
		}

		// Each later block runs only while moveCell is still EMPTY, so the first winning pair
		// found in cell order decides the move.
		if(otherCells[1] && moveCell==EMPTY)
		{
			if(otherCells[0] && emptyCells[2])
			{	moveCell = 2;	highlightLine(0,1,2,opponentMark);moved=true;			}
			else if(otherCells[2] && emptyCells[0])
			{	moveCell = 0;	highlightLine(0,1,2,opponentMark);	moved=true;			}
			else if(otherCells[4] && emptyCells[7])
			{	moveCell = 7;	highlightLine(1,4,7,opponentMark);	moved=true;			}
			else if(otherCells[7] && emptyCells[4])
			{	moveCell = 4;	highlightLine(1,4,7,opponentMark);	moved=true;			}
		}

		if(otherCells[2] && moveCell==EMPTY)
		{
			if(otherCells[1] && emptyCells[0])
			{	moveCell = 0;	highlightLine(0,1,2,opponentMark);	moved=true;			}
			else if(otherCells[0] && emptyCells[1])
			{	moveCell = 1;	highlightLine(0,1,2,opponentMark);	moved=true;			}
			else if(otherCells[4] && emptyCells[6])
			{	moveCell = 6;	highlightLine(2,4,6,opponentMark);	moved=true;			}
			else if(otherCells[6] && emptyCells[4])
			{	moveCell = 4;	highlightLine(2,4,6,opponentMark);	moved=true;			}
			else if(otherCells[5] && emptyCells[8])
			{	moveCell = 8;	highlightLine(2,5,8,opponentMark);	moved=true;			}
			else if(otherCells[8] && emptyCells[5])
			{	moveCell = 5;	highlightLine(2,5,8,opponentMark);	moved=true;			}
		}

		if(otherCells[3] && moveCell==EMPTY)
		{
			if(otherCells[4] && emptyCells[5])
			{	moveCell = 5;	highlightLine(3,4,5,opponentMark);	moved=true;			}
			else if(otherCells[5] && emptyCells[4])
			{	moveCell = 4;	highlightLine(3,4,5,opponentMark);	moved=true;			}
			else if(otherCells[6] && emptyCells[0])
			{	moveCell = 0;	highlightLine(0,3,6,opponentMark);	moved=true;			}
			else if(otherCells[0] && emptyCells[6])
			{	moveCell = 6;	highlightLine(0,3,6,opponentMark);	moved=true;			}
		}

		// The centre shares four lines with the other cells, so its block tests eight pairings.
		if(otherCells[4] && moveCell==EMPTY)
		{
			if(otherCells[5] && emptyCells[3])
			{	moveCell = 3;	highlightLine(3,4,5,opponentMark);	moved=true;			}
			else if(otherCells[3] && emptyCells[5])
			{	moveCell = 5;	highlightLine(3,4,5,opponentMark);	moved=true;			}
			else if(otherCells[6] && emptyCells[2])
			{	moveCell = 2;	highlightLine(2,4,6,opponentMark);	moved=true;			}
			else if(otherCells[2] && emptyCells[6])
			{	moveCell = 6;	highlightLine(2,4,6,opponentMark);	moved=true;			}
			else if(otherCells[7] && emptyCells[1])
			{	moveCell = 1;	highlightLine(1,4,7,opponentMark);	moved=true;			}
			else if(otherCells[1] && emptyCells[7])
			{	moveCell = 7;	highlightLine(1,4,7,opponentMark);	moved=true;			}
			else if(otherCells[8] && emptyCells[0])
			{	moveCell = 0;	highlightLine(0,4,8,opponentMark);	moved=true;			}
			else if(otherCells[0] && emptyCells[8])
			{	moveCell = 8;	highlightLine(0,4,8,opponentMark);	moved=true;			}
		}

		if(otherCells[5] && moveCell==EMPTY)
		{
			if(otherCells[8] && emptyCells[2])
			{	moveCell = 2;	highlightLine(2,5,8,opponentMark);	moved=true;			}
			else if(otherCells[2] && emptyCells[8])
			{	moveCell = 8;	highlightLine(2,5,8,opponentMark);	moved=true;			}
			else if(otherCells[3] && emptyCells[4])
			{	moveCell = 4;	highlightLine(3,4,5,opponentMark);	moved=true;			}
			else if(otherCells[4] && emptyCells[3])
			{	moveCell = 3;	highlightLine(3,4,5,opponentMark);	moved=true;			}
		}

		if(otherCells[6] && moveCell==EMPTY)
		{
			if(otherCells[7] && emptyCells[8])
			{	moveCell = 8;	highlightLine(6,7,8,opponentMark);	moved=true;			}
			else if(otherCells[8] && emptyCells[7])
			{	moveCell = 7;	highlightLine(6,7,8,opponentMark);	moved=true;			}
			else if(otherCells[3] && emptyCells[0])
			{	moveCell = 0;	highlightLine(0,3,6,opponentMark);	moved=true;			}
			else if(otherCells[0] && emptyCells[3])
			{	moveCell = 3;	highlightLine(0,3,6,opponentMark);	moved=true;			}
			else if(otherCells[4] && emptyCells[2])
			{	moveCell = 2;	highlightLine(2,4,6,opponentMark);	moved=true;			}
			else if(otherCells[2] && emptyCells[4])
			{	moveCell = 4;	highlightLine(2,4,6,opponentMark);	moved=true;			}
		}

		if(otherCells[7] && moveCell==EMPTY)
		{
			if(otherCells[8] && emptyCells[6])
			{	moveCell = 6;	highlightLine(6,7,8,opponentMark);	moved=true;			}
			else if(otherCells[6] && emptyCells[8])
			{	moveCell = 8;	highlightLine(6,7,8,opponentMark);	moved=true;			}
			else if(otherCells[4] && emptyCells[1])
			{	moveCell = 1;	highlightLine(1,4,7,opponentMark);	moved=true;			}
			else if(otherCells[1] && emptyCells[4])
			{	moveCell = 4;	highlightLine(1,4,7,opponentMark);	moved=true;			}
		}

		if(otherCells[8] && moveCell==EMPTY)
		{
			if(otherCells[5] && emptyCells[2])
			{	moveCell = 2;	highlightLine(2,5,8,opponentMark);	moved=true;			}
			else if(otherCells[2] && emptyCells[5])
			{	moveCell = 5;	highlightLine(2,5,8,opponentMark);	moved=true;			}
			else if(otherCells[7] && emptyCells[6])
			{	moveCell = 6;	highlightLine(6,7,8,opponentMark);	moved=true;			}
			else if(otherCells[6] && emptyCells[7])
			{	moveCell = 7;	highlightLine(6,7,8,opponentMark);	moved=true;			}
			else if(otherCells[4] && emptyCells[0])
			{	moveCell = 0;	highlightLine(0,4,8,opponentMark);	moved=true;			}
			else if(otherCells[0] && emptyCells[4])
			{	moveCell = 4;	highlightLine(0,4,8,opponentMark);	moved=true;				}
		}
		
		//Check if current player is one move away from winning and choose blocking move
		if(myCells[0] && moveCell==EMPTY)
		{
			// Block search, reached only when no win was found: when a listed pair of player marks
			// has its third cell empty, the computer takes that cell. Example: the player holds 0
			// and 8 with 4 empty, and cell 4 is chosen. Blocks don't highlight or set moved, so
			// the mark is placed normally.
			if(myCells[1] && emptyCells[2])
				moveCell = 2;
			else if(myCells[2] && emptyCells[1])
				moveCell = 1;
			else if(myCells[3] && emptyCells[6])
				moveCell = 6;
			else if(myCells[4] && emptyCells[8])
				moveCell = 8;
			else if(myCells[6] && emptyCells[3])
				moveCell = 3;
			else if(myCells[8] && emptyCells[4])
				moveCell = 4;
		}

		if(myCells[1] && moveCell==EMPTY)
		{
			if(myCells[0] && emptyCells[2])
				moveCell = 2;
			else if(myCells[2] && emptyCells[0])
				moveCell = 0;
			else if(myCells[4] && emptyCells[7])
				moveCell = 7;
			else if(myCells[7] && emptyCells[4])
				moveCell = 4;
		}

		if(myCells[2] && moveCell==EMPTY)
		{
			if(myCells[0] && emptyCells[1])
				moveCell = 1;
			else if(myCells[1] && emptyCells[0])
				moveCell = 0;
			else if(myCells[4] && emptyCells[6])
				moveCell = 6;
			else if(myCells[6] && emptyCells[4])
				moveCell = 4;
			else if(myCells[5] && emptyCells[8])
				moveCell = 8;
			else if(myCells[8] && emptyCells[5])
				moveCell = 5;
		}

		if(myCells[3] && moveCell==EMPTY)
		{
			if(myCells[4] && emptyCells[5])
				moveCell = 5;
			else if(myCells[5] && emptyCells[4])
				moveCell = 4;
			else if(myCells[6] && emptyCells[0])
				moveCell = 0;
		}

		if(myCells[4] && moveCell==EMPTY)
		{
			if(myCells[5] && emptyCells[3])
				moveCell = 3;
			else if(myCells[6] && emptyCells[2])
				moveCell = 2;
			else if(myCells[7] && emptyCells[1])
				moveCell = 1;
			else if(myCells[8] && emptyCells[0])
				moveCell = 0;
		}

		if(myCells[5] && moveCell==EMPTY)
		{
			if(myCells[8] && emptyCells[2])
				moveCell = 2;
		}

		if(myCells[6] && moveCell==EMPTY)
		{
			if(myCells[7] && emptyCells[8])
				moveCell = 8;
			else if(myCells[8] && emptyCells[7])
				moveCell = 7;
		}

		if(myCells[7] && moveCell==EMPTY)
		{
			if(myCells[8] && emptyCells[6])
				moveCell = 6;
		}
		
		//If no other cell can be chosen choose the single remaining cell
		 if(moveCell==EMPTY && numEmpty==1)
		{
			// With exactly one empty cell and nothing chosen yet, that cell is taken directly.
			for(int i=0; i<9; i++)
			{
				if(emptyCells[i])
				{
					moveCell = i;
					break;
				}
			}
		}
		//Otherwise pick an empty cell in line with a computer mark that the player hasn't blocked
		else if(moveCell == EMPTY)
		{
			// Preference step: take an empty cell that lines up with a computer mark whose third
			// cell isn't the player's, trying the cells in index order. Example: the player holds
			// 0 and 5 and the computer holds 4; cell 0 is taken, and cell 1 matches first through
			// 1-4-7, since 7 isn't the player's.
			if( (emptyCells[0] && otherCells[1] && !myCells[2]) ||
					(moveCell == EMPTY && emptyCells[0] && otherCells[2] && !myCells[1]) ||
					(moveCell == EMPTY && emptyCells[0] && otherCells[3] && !myCells[6]) ||
					(moveCell == EMPTY && emptyCells[0] && otherCells[6] && !myCells[3]) ||
					(moveCell == EMPTY && emptyCells[0] && otherCells[4] && !myCells[8]) ||
					(moveCell == EMPTY && emptyCells[0] && otherCells[8] && !myCells[4]) )
				moveCell = 0;	//Choose this corner
			else if( (moveCell == EMPTY && emptyCells[1] && otherCells[2] && !myCells[0]) ||
					(moveCell == EMPTY && emptyCells[1] && otherCells[0] && !myCells[2]) ||
					(moveCell == EMPTY && emptyCells[1] && otherCells[4] && !myCells[7]) ||
					(moveCell == EMPTY && emptyCells[1] && otherCells[7] && !myCells[4]) )
				moveCell = 1;
			else if((moveCell == EMPTY && emptyCells[2] && otherCells[1] && !myCells[0]) ||
					(moveCell == EMPTY && emptyCells[2] && otherCells[0] && !myCells[1]) ||
					(moveCell == EMPTY && emptyCells[2] && otherCells[5] && !myCells[8]) ||
					(moveCell == EMPTY && emptyCells[2] && otherCells[8] && !myCells[5]) ||
					(moveCell == EMPTY && emptyCells[2] && otherCells[4] && !myCells[6]) ||
					(moveCell == EMPTY && emptyCells[2] && otherCells[6] && !myCells[4]) )
				moveCell = 2;

			// These ifs are separate statements, but each one checks moveCell first, so an earlier
			// choice is never overwritten.
			if( (moveCell == EMPTY && emptyCells[3] && otherCells[4] && !myCells[5]) )
				moveCell = 3;
			if( (moveCell == EMPTY && emptyCells[3] && otherCells[5] && !myCells[4]) )
				moveCell = 3;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[0] && !myCells[8])
				moveCell=4;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[1] && !myCells[7])
				moveCell=4;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[2] && !myCells[6])
				moveCell=4;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[3] && !myCells[5])
				moveCell=4;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[5] && !myCells[3])
				moveCell=4;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[6] && !myCells[2])
				moveCell=4;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[7] && !myCells[1])
				moveCell=4;
			else if(moveCell == EMPTY && emptyCells[4] && otherCells[8] && !myCells[0])
				moveCell=4;

			if( (moveCell == EMPTY && emptyCells[5] && otherCells[8] && !myCells[2]) ||
					(moveCell == EMPTY && emptyCells[5] && otherCells[2] && !myCells[8]) ||
					(moveCell == EMPTY && emptyCells[5] && otherCells[3] && !myCells[4]) ||
					(moveCell == EMPTY && emptyCells[5] && otherCells[4] && !myCells[3]) )
				moveCell=5;
			if( (moveCell == EMPTY && emptyCells[6] && otherCells[3] && !myCells[0]) ||
					(moveCell == EMPTY && emptyCells[6] && otherCells[0] && !myCells[3]) ||
					(moveCell == EMPTY && emptyCells[6] && otherCells[4] && !myCells[2]) ||
					(moveCell == EMPTY && emptyCells[6] && otherCells[2] && !myCells[4]) ||
					(moveCell == EMPTY && emptyCells[6] && otherCells[7] && !myCells[8]) ||
					(moveCell == EMPTY && emptyCells[6] && otherCells[8] && !myCells[7]) )
				moveCell=6;
			if( (moveCell == EMPTY && emptyCells[7] && otherCells[4] && !myCells[1]) ||
					(moveCell == EMPTY && emptyCells[7] && otherCells[1] && !myCells[4]) ||
					(moveCell == EMPTY && emptyCells[7] && otherCells[6] && !myCells[8]) ||
					(moveCell == EMPTY && emptyCells[7] && otherCells[8] && !myCells[6]))
				moveCell=7;

			if( (moveCell == EMPTY && emptyCells[8] && otherCells[4] && !myCells[0]) ||
					(moveCell == EMPTY && emptyCells[8] && otherCells[0] && !myCells[4]) ||
					(moveCell == EMPTY && emptyCells[8] && otherCells[5] && !myCells[2]) ||
					(moveCell == EMPTY && emptyCells[8] && otherCells[2] && !myCells[5]) ||
					(moveCell == EMPTY && emptyCells[8] && otherCells[6] && !myCells[7]) ||
					(moveCell == EMPTY && emptyCells[8] && otherCells[7] && !myCells[6]) )
				moveCell=8;
		}
		//Otherwise, move in the first empty cell
		if(moveCell==EMPTY)
		{
			// When no rule applied, the lowest-index empty cell is used.
			for(int i=0;i<9;i++)
				if(emptyCells[i])
				{	moveCell=i;	break;		}
		}

    // A winning move is shown only through highlightLine, so the mark is placed, and the sound
    // played, only for ordinary moves.
    if(!moved)
    {
      if(soundOn)
        soundPool.play(opponentMoveSound, 1, 1, 0, 0, 1);

      cells[moveCell].setImageResource(markImages[opponentMark]);
      cells[moveCell].setTag(R.id.MARK, opponentMark);
      // Enabling the cells hands the turn back to the player.
      setCellsEnabled(true);
    }
		
		//If the computer started this round, a full board now means a tie
		if(!myTurn && !moved)
		{
		  // When the computer opened, its own fifth mark fills the board, so the tie is detected
		  // here, right after the mark is placed.
		  boolean isDraw=true;
			for(int i=0;i<9;i++)
			{
				if((int)cells[i].getTag(R.id.MARK)==EMPTY)
				{ isDraw=false; break; }
			}
		  if(isDraw)
      {
				lastResult=2;
				//Show ad every 5 rounds, otherwise go to next round
				if((playerWins+deviceWins+ties)>0 && ((playerWins+deviceWins+ties)%5)==0)
					showAdOrNextRound();
				else
					finishRound();
      }
			
			// Every outcome in this branch returns false, since a computer win sets moved and
			// skips it.
			return false;
		}
		else
			return moved;
	}

	/**
	 * When an interstitial is ready it is shown, and finishRound waits for onAdClosed in setupAds,
	 * so the Game Over dialog appears after the ad.
	 */
	private void showAdOrNextRound()
	{
		if(interstitialAd.isLoaded())
		{
			//Lower volume for ad if needed
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audio!=null)
			{	//Store current volume for later
				// The volume is saved even with sound on, because onAdClosed always writes
				// savedVolume back.
				savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				if(!soundOn)
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); //Mute if sound off

			}

			interstitialAd.show();
		}
		else
		{	finishRound();	}
	}

	/**
	 * The Wi-Fi connector is stopped whenever there is one, even while it still searches, and
	 * Bluetooth whenever bluetoothMode is set, even during setup. Both paths end in resetSession.
	 */
	private void disconnect()
	{
		//First disconnect current game port if any
    if(network!=null)
    { network.killConnections();
			// Nulling the connector means a later disconnect won't stop it twice.
			network = null;
		}
    else if(bluetoothMode)
    { bluetooth.killConnections();
      bluetooth=null;
    }
		// Runs even when no connection existed, so calling disconnect always clears the session
		// scores and turns off network mode.
		resetSession();
	}

	//Ends the network session and resets the scores
	private void resetSession()
	{
		// A waiting dialog from the ready handshake is dismissed, so it can't outlive the session.
		if(progressDialog!=null)
			progressDialog.dismiss();

		// Lets the screen turn off again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		connected = false;
		bluetoothMode = false;
		playerWins = 0;
		deviceWins = 0;
		ties = 0;
		opponentName = "Device";
		setCellsEnabled(false);
	}

	/**
	 * Runs on the side that received "Tie". It mirrors case 2 of finishRound, streaks included,
	 * but sends nothing back, so the tie is not echoed.
	 */
	private void handleTie()
	{
		TextView txtTieScore = findViewById(R.id.lblTieScore);

		opponentReady = false;
		ties++;
		totalTies++;
		totalGames++;
		winStreak = 0;
		loseStreak = 0;
		txtTieScore.setText(String.format(getString(R.string.scoreString), "Tie", ties));
		setCellsEnabled(false);
		saveStats();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Tie!" + "\r\r" + "Play Again?").setTitle("Game Over" )
			   .setCancelable(false);
		
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			   public void onClick(DialogInterface dialog, int id)
			   {	playAgain();	}
		   });
			  
		builder.setNegativeButton("No",  new DialogInterface.OnClickListener()
		{
			   public void onClick(DialogInterface dialog, int id)
			   {	leaveGame(); }
		});

		builder.create().show();
	}
	
  private void sendMessage(String message)
  {
    try
    {      
      // bluetoothMode picks the channel. Any exception, including one from a connector that is not
      // set, is logged and the message is dropped.
      if(bluetoothMode)
				bluetooth.sendMessage(message);
      else
				network.sendMessage(message);
    }
    catch(Exception e)
    { Log.i("MainActivity.sendMsg", e.toString());  }
  }

	private void leaveGame()
	{
    // The opponent is told before the connection is torn down, since sendMessage needs the
    // connector that disconnect clears.
    if(connected)
    {
      sendMessage("Left Game");
      disconnect();
    }

    setCellsEnabled(false);
	}
	
  @Override
  public void receiveMessage(final String message) 
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Messages are colon-separated with the type first, such as Tapped:4 or Connected:name:0;
        // data[0] chooses the case.
        final String data[] = message.split(":");
        Log.i("receiveMessage", message);

        switch(data[0])
        {
        // applyOpponentMove gets the whole message and splits it again itself.
        case "Tapped": applyOpponentMove(message);			break;
        case "You Lose": opponentWon();					break;
        // This case has no break, so after the toast it falls into Cancel and disconnects.
        case "Left Game": Toast.makeText(MainActivity.this, opponentName + " has left the game.", Toast.LENGTH_SHORT).show();
				case "Cancel": MainActivity.this.disconnect();    break;
        case "Tie": handleTie();						break;
        case "Ready": case "Connected":

          if(data[0].equals("Connected"))
          {
            opponentName = data[1];
            // A value of 0 in the third field makes firstTurn 1, so the remote side opens the
            // first board; any other number gives the local player the opening. A non-numeric
            // value throws NumberFormatException.
            if(Integer.valueOf(data[2])==0)
              firstTurn = 1;
            else
              firstTurn = 0;
						if(bluetoothMode && Integer.valueOf(data[2])==0)
							firstTurn = 1;

             Toast.makeText(MainActivity.this, "Playing with " + opponentName, Toast.LENGTH_SHORT).show();

             // showReadyDialog turns on connected mode and clears the session scores before the
             // first board.
             showReadyDialog();
          }
          else if(data[0].equals("Ready"))
          {
            // A Ready arriving before the local player chose Yes is only remembered; playAgain
            // starts the game when the local side gets ready.
            opponentReady = true;
            //If local already ready, start game
            if(localReady)
              startGame();
          }
        	break;
         }
      }
    });
  }
	
	private void startGame()
	{
		if(progressDialog!=null)
			progressDialog.dismiss();

		//Alternate who starts
    if(firstTurn==0)
      firstTurn = 1;
    else
      firstTurn = 0;
    // The flip happens before the reset, so each round after the first alternates the opener. The
    // first board after Connected uses the value set there, because showReadyDialog calls
    // resetBoard without coming through here.
    localReady = false;
    opponentReady = false;
    resetBoard();
	}
	
	private void showWaitingDialog()
	{
		 // The dialog stays up until startGame or resetSession dismisses it.
		 progressDialog = new ProgressDialog(this);
		 progressDialog.setTitle("New Game");
		 progressDialog.setMessage(String.format(getString(R.string.waitingString),opponentName));
		 progressDialog.setIndeterminate(true);
		 progressDialog.show();
	}
	
	private void showReadyDialog()
	{
		// A new connection starts from zero scores, and setting connected here makes the following
		// resetBoard use firstTurn.
		playerWins = 0;
		deviceWins = 0;
		ties = 0;
    connected = true;
    // firstTurn 1 shows the opponent's name as the opener and 0 shows the local player, matching
    // the choice resetBoard makes.
    String message="";

    //Show different message depending on who goes first
		if(firstTurn!=0)
      message ="Ready!" + "\r\r" + opponentName + " Starts!";
    else
      message ="Ready!" + "\r\r" + "You Start!";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setTitle("Start Game" )
			   .setCancelable(false);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			   public void onClick(DialogInterface dialog, int id)
			   {	resetBoard();   }
		});
			  
		builder.create().show();
	}
  
  //Applies the opponent's move received over the network
  private void applyOpponentMove(String tag)
  {
    // A message without a second field, a non-numeric index, an index outside 0 to 8 or a cell
    // already marked is ignored, and the board is left unchanged.
    String[] parts = tag.split(":");
    if(parts.length < 2)
      return;

    int cellIdx;
    try
    { cellIdx = Integer.valueOf(parts[1]); }
    catch(NumberFormatException e)
    {
      Log.i("applyOpponentMove", e.toString());
      return;
    }

    //Ignore moves outside the board or onto a cell that is already marked
    if(cellIdx < 0 || cellIdx >= cells.length || (int)cells[cellIdx].getTag(R.id.MARK)!=EMPTY)
      return;

    cells[cellIdx].setImageResource(markImages[opponentMark]);
    cells[cellIdx].setTag(R.id.MARK, opponentMark);
    // Enabling the cells gives the turn back. No win check is made for the opponent here, because
    // the mover's own device reports its win with You Lose.
    setCellsEnabled(true);
  }
  
  /**
   * Runs on receipt of "You Lose". It counts the round as a loss under the opponent's name, as
   * case 1 of finishRound does, streaks included.
   */
  private void opponentWon()
  {
    TextView txtOtherScore = findViewById(R.id.lblOtherScore);

    opponentReady = false;
    //Play lose sound
    if(soundOn)
      soundPool.play(loseSound, 1, 1, 0, 0, 1);

    deviceWins++;
    totalDeviceWins++;
    totalGames++;
    loseStreak++;
    winStreak = 0;
    // Unlike finishRound's loss case, the label uses the opponent's name.
    txtOtherScore.setText(String.format(getString(R.string.scoreString), opponentName, deviceWins));
    setCellsEnabled(false);

		saveStats();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("You lost to " + opponentName + "!" + "\r\r" + "Play Again?").setTitle("Game Over" )
    .setCancelable(false);

    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      { playAgain();  }
    });

    builder.setNegativeButton("No",  new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      { leaveGame();	}
		});

    builder.create().show();
  }

  public void onSoundTapped(View v)
  {
    // Both the in-memory flag used by every play call and the stored setting are toggled, so the
    // next loadPrefs reads the same value.
    ImageView soundButton = (ImageView)v;
    SettingsStore settings = new SettingsStore(this);
    int soundRes;

    Log.i("SOUND TAPPED", "IN");
    
    //Toggle sound settings
    if(soundOn)
    {
      soundOn = false;
      settings.setSound(false);
      soundRes = R.drawable.sound_off;
    }
    else
    {
      soundOn = true;
      settings.setSound(true);
      soundRes = R.drawable.sound_on;
    }

    soundButton.setImageResource(soundRes);
    settings.save();
  }
  
  public void onRestartTapped(View v)
  {
    String message="Start a new game?";
    // The warning line is added only during a network game.
    message = (connected)? message + "\r" + "(This will cancel network play)" : message;

	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setTitle("Restart");
		
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Leaving the network session first makes the following resetBoard start a local
				// game against the computer.
				if(connected)
        {
          sendMessage("Left Game");
          disconnect();
        }

        resetBoard();
			}
		});

		builder.setNegativeButton("No",  new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{   }
		});

		builder.create().show();
  }


  private void showWhatsNew()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("What's new in v4.0").setMessage(
    	 "* Removed internet play due to Google no longer supporting multiplayer games.\n"
    		+"* Minor bug fixes & improvements.");

    builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {	}
    });

    builder.create().show();
  }

  private void showStats()
  {
  	// The figures come from the stored settings, not from the in-memory totals.
  	final SettingsStore settings = new SettingsStore(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Game Stats").setMessage(
			String.format(getString(R.string.gameStats),
				settings.getGamesPlayed(), settings.getGamesWon(), settings.getGamesLost(),
				settings.getGamesTied(), settings.getWinStreak(), settings.getLossStreak()) );

      builder.setPositiveButton("Close", new DialogInterface.OnClickListener()
      {
            public void onClick(DialogInterface dialog, int which)
            {	}
      });

    builder.create().show();
	}

	//Default move function is random
  private int randomCell()
  {
    // A new Random on each call gives an index from 0 to 8; callers must check whether the cell is
    // empty.
    return new Random().nextInt(9); //Returns a cell index 0-8
  }

	private void resetBoard()
	{
		//Update UI with current score
		final TextView txtPlayerScore = findViewById(R.id.lblPlayerScore);
		final TextView txtOtherScore = findViewById(R.id.lblOtherScore);
		final TextView txtTieScore = findViewById(R.id.lblTieScore);

		//Log that a new game was started
		analytics.logEvent("New_Game",null);
		// moveCount and lastResult start each board fresh, so the achievement checks and
		// finishRound see only this round.
		moveCount = 0;
		lastResult = EMPTY;

		txtPlayerScore.setText(String.format(getString(R.string.scoreString), playerName, playerWins));
		txtOtherScore.setText(String.format(getString(R.string.scoreString), opponentName, deviceWins));
		txtTieScore.setText(String.format(getString(R.string.scoreString), "Tie", ties));

		// Clearing each image and setting its MARK tag back to EMPTY makes all nine cells tappable
		// and visible to the win checks again.
		for(int i = 0;i<9;i++)
	  {
      cells[i].setImageDrawable(null);
			cells[i].setTag(R.id.MARK, EMPTY);
	  }

    //The computer moves first if the player started last round, or the network opponent starts
    if( (!connected && myTurn) || (connected && firstTurn==1))
    {
      // Example in local play: a round the player opened leaves myTurn true, so this reset gives
      // the opening to the computer and sets myTurn false; the next reset sees false and gives it
      // back. In network play, the opponent opens when firstTurn is 1 and the cells stay disabled
      // until its move arrives.
      myTurn = false;
      setCellsEnabled(false);

			//If local play mode, make computer move otherwise let other player make move
      if(!connected)
        computerMove();
    }
      //Otherwise it's the player's turn
    else if( (connected && firstTurn==0) || !connected)
    {
      // Local play always gets here when the computer didn't open, and network play gets here when
      // firstTurn is 0.
      myTurn = true;
      setCellsEnabled(true);
    }

	}

  private void setCellsEnabled(boolean mode)
  {
    // Enables or disables all nine cells together; a disabled cell's onClick doesn't run, so taps
    // are ignored.
    for(int i=0; i<9; i++)
      cells[i].setEnabled(mode);
  }

  private void promptSignIn()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Google Play Sign In").setMessage(getString(R.string.askSignIn))
      .setPositiveButton("Yes", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          // Yes starts the same sign-in flow as the menu item; No does nothing.
          signIn();
        }
      })
      .setNegativeButton("No", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
        }
      });

    builder.create().show();
  }

	private void openRatingPage()
	{
		//Open play store to rating page for this app
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		// When no app handles the market scheme, the store's web page is opened instead, and the
		// app is marked rated either way.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try
		{	startActivity(goToMarket);	}
		catch (ActivityNotFoundException e)
		{
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
		}

		//Set rated value in prefs
		new AppUtils().markRated(this);
	}

  private void showAlreadyRated()
	{
		// OK opens the rating page again, even though the app is already marked rated.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Already Rated").setMessage(getString(R.string.alreadyRated))
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{	public void onClick(DialogInterface dialog, int id)
				{
					openRatingPage();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{		}
			});

		builder.create().show();
	}

  private void showFirstRunMessage()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Acme Tic-Tac-Toe").setMessage(getString(R.string.firstMessage));

    builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {  }
    });

    builder.create().show();
  }

	//*************** GOOGLE PLAY SIGNIN *******************

	//Stores the last login result
	 private void setLoginState(Boolean result)
	  {
			// Before onCreateOptionsMenu has run there is no menu, and then neither the check mark
			// nor the stored flag changes.
			if(optionsMenu!=null) {
				optionsMenu.findItem(R.id.action_login).setChecked(result);
				//Store sign in result
				new AppUtils().saveSignIn(this, result);
			}
	  }

	//Instantiates Google Play Signin
  private void signIn()
  {
		final GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
		// An account that already has the games scopes is used at once and gets the Play Games
		// popups placed at the top centre of the content view.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

		if(GoogleSignIn.hasPermissions(account,signInOptions.getScopeArray()))
		{
			this.account = account;
			GamesClient client = Games.getGamesClient(this, this.account);
			View viewPopupParent = findViewById(android.R.id.content);
			client.setViewForPopups(viewPopupParent);
			client.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			setLoginState(true);
		}
		else
		{
			// Otherwise a silent sign-in is tried; if it fails, the interactive sign-in screen is
			// opened, and its result arrives in onActivityResult under RC_SIGN_IN.
			GoogleSignIn.getClient(this, signInOptions).silentSignIn().addOnCompleteListener(this,
			new OnCompleteListener<GoogleSignInAccount>()
			{
				@Override
				public void onComplete(Task<GoogleSignInAccount> task)
				{
					if (task.isSuccessful())
					{
						MainActivity.this.account = task.getResult();
						setLoginState(true);
					}
					else
					{
						setLoginState(false);
						Intent intent = GoogleSignIn.getClient(MainActivity.this, signInOptions).getSignInIntent();
						startActivityForResult(intent, RC_SIGN_IN);
					}
				}
			});
		}
  }

	private void submitLeaderboardScore()
	{
		// Submits the lifetime win count, not this round's result; account must be non-null, which
		// saveStats checks before calling.
		Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.leaderboard_games_won), totalWins);
	}

	/**
	 * Unlocks and reveals achievements based on the current stats
	 */
	private void unlockAchievements()
	{
		// Each tier unlocks itself and reveals the next one up. Example: with 120 games, the 100,
		// 50 and 10 achievements are unlocked and the 500, 100 and 50 ones are revealed, and the
		// unlocked ones are sent again after every later round.
		if(totalGames>=10000)
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_10000_games));
		if(totalGames>=5000) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_5000_games));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_10000_games));
		}
		if(totalGames>=1000) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_1000_games));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_5000_games));
		}
		if(totalGames>=500) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_500_games));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_1000_games));
		}
		if(totalGames>=100) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_100_games));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_500_games));
		}
		if(totalGames>=50) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_50_games));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_100_games));
		}
		if(totalGames>=10) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_10_games));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_50_games));
		}

		// moveCount counts only local taps, so this needs a win on the player's fourth tap in the
		// round.
		if(moveCount==4 && lastResult==0)
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_4_move_win));

		if(totalWins>=500) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_super_mega_winner));
		}
		if(totalWins>=100) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_mega_winner));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_super_mega_winner));
		}
		if(totalWins>=50) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_super_winner));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_mega_winner));
		}

		if(totalWins>=10) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_beginner_winner));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_super_winner));
		}

		// Streak tiers are checked from low to high, so a streak of 20 unlocks the 5, 10 and 20
		// tiers and reveals up to 50.
		if(winStreak>=5) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_5_win_streak));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_10_win_streak));
		}
		if(winStreak>=10) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_10_win_streak));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_20_win_streak));
		}
		if(winStreak>=20) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_20_win_streak));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_50_win_streak));
		}
		if(winStreak>=50) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_50_win_streak));
			Games.getAchievementsClient(this, account).reveal(getString(R.string.achievement_100_win_streak));
		}
		if(winStreak>=100) {
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_100_win_streak));
		}

		// Bluetooth mode earns its achievement even before connected is set; Wi-Fi earns one only
		// once connected.
		if(bluetoothMode)
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_bluetooth_player));

		if(connected && !bluetoothMode)
			Games.getAchievementsClient(this, account).unlock(getString(R.string.achievement_wifi_player));
	}

	//Save stats to local preferences
	private void saveStats()
	{
		//Save new stats to shared prefs
		new AppUtils().saveStats(this, totalGames, totalWins, totalDeviceWins, totalTies, winStreak, loseStreak);

		//Submit to leaderboard and check for new achievements
		if(account!=null)
		{
			//Report to leaderboard if won
			if (lastResult == 0)
				submitLeaderboardScore();

			//Check if we got any new achievements
			unlockAchievements();
		}
	}


	//***************UI EDITING FLOW *****************

	private void highlightLine(int p1, int p2, int p3, int mark)
	{
		// Only the images change; the MARK tags keep their values.
		cells[p1].setImageResource(winMarkImages[mark]);
		cells[p2].setImageResource(winMarkImages[mark]);
		cells[p3].setImageResource(winMarkImages[mark]);
	}

	private void showNotLoggedIn()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Not Logged In").setMessage(getString(R.string.notLoggedIn))
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{	public void onClick(DialogInterface dialog, int id)
				{
					signIn();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{		}
			});

		builder.create().show();
	}


	//***************SOUND & ADS*****************

	private void initSounds()
	{
		// Volume keys then adjust the music stream, the same stream the sounds and the ad volume
		// handling use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// API 21 and later get a builder with media attributes; older devices use the stream-type
		// constructor. Both allow up to six sounds at once.
		if (Build.VERSION.SDK_INT>=21)
		{
			Log.i("SoundPool","using builder" );
			AudioAttributes audioAttrib = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setAudioAttributes(audioAttrib).setMaxStreams(6);
			soundPool = builder.build();
		}
		else
		{
			//Use old, deprecated way here for < Android 5.0 that doesn't support audio attributes
			Log.i("SoundPool","using old soundpool" );
			soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		}

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
		{
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
			{
				Log.i("SoundPool", "Load Complete");
			}
		});

		// load returns the sample IDs that every play call passes back; a play before loading
		// finishes may produce no sound.
		myMoveSound = soundPool.load(this, R.raw.mymove, 1);
		opponentMoveSound = soundPool.load(this, R.raw.oppmove, 1);
		winSound = soundPool.load(this, R.raw.win, 1);
		loseSound = soundPool.load(this, R.raw.lose, 1);
	}

	/**
	 * Reads the persisted totals, the sound setting, the player name and the mark, and refreshes
	 * the score labels. A mark that changed since the last read starts a new game.
	 */
	private void loadPrefs()
	{
		SettingsStore settings = new SettingsStore(this);
		ImageView button = findViewById(R.id.imgSound);
		int soundRes;

		// The lifetime totals are reloaded on every resume. If the played count doesn't equal the
		// sum of the results, the sum is used instead: 10 played with 4 won, 3 lost and 2 tied
		// becomes 9.
		totalGames = settings.getGamesPlayed();
		totalWins = settings.getGamesWon();
		totalDeviceWins = settings.getGamesLost();
		totalTies = settings.getGamesTied();

		//Correct the total game count if it doesn't match the sum of results
		if(totalGames!=(totalWins+totalDeviceWins+totalTies))
		{	totalGames=(totalWins+totalDeviceWins+totalTies);
			settings.save();
		}

		//Set sound setting
		soundOn = settings.isSound();
		// The sound button's icon follows the stored flag, so it matches the state that
		// onSoundTapped saved.
		soundRes = (soundOn)? R.drawable.sound_on : R.drawable.sound_off;
		button.setImageResource(soundRes);

		//***Update UI with current score*****
		playerName = settings.getPlayerName();

		Log.i("PLAYER NAME", playerName);

		TextView txtPlayerScore = findViewById(R.id.lblPlayerScore);
		TextView txtOtherScore = findViewById(R.id.lblOtherScore);
		TextView txtTieScore = findViewById(R.id.lblTieScore);

		txtPlayerScore.setText(String.format(getString(R.string.scoreString), playerName, playerWins));
		txtOtherScore.setText(String.format(getString(R.string.scoreString), opponentName, deviceWins));
		txtTieScore.setText(String.format(getString(R.string.scoreString), "Tie", ties));

		// The previous mark is kept so a change made in settings can be detected below.
		int previousMark = myMark;
		myMark = settings.getMark();

		//Assign the other mark to the opponent
		if(myMark==SettingsStore.CROSS)
			opponentMark = SettingsStore.NOUGHT;
		else
			opponentMark=SettingsStore.CROSS;

		//Start a new game the way the restart button's Yes does
		if(previousMark!=EMPTY && previousMark!=myMark)
		{
			// Marks already on the board would take on the other meaning under the swapped marks,
			// so any network game is left and a fresh board is started.
			leaveGame();
			resetBoard();
		}
	}

	//This function dynamically places and sizes the cells
	private void layoutCells()
	{
		int layoutSize;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The 22 pixels are the horizontal margins of one row: 10 plus 1 on the left column, 1
		// plus 10 on the right one. A 1080-pixel-wide screen gives cells of (1080 - 22) / 3 = 352
		// pixels.
		layoutSize = (size.x-22)/3;

		for(int i=0;i<9;i++)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutSize, layoutSize);

			//Leftmost column
			if(i==0 || i==3 || i==6)
			{
				// The first column gets the left screen margin, and cells 3 and 6 are placed below
				// the cell three indices before them.
				params.setMargins(10,0,1,1);
				if(i>0)
					params.addRule(RelativeLayout.BELOW, cells[i-3].getId());
			}
			//Middle column
			else if(i==1 || i==4 || i==7)
			{
				// Middle cells sit right of their left neighbour; cells 4 and 7 are also placed
				// below cells 1 and 4.
				params.addRule(RelativeLayout.RIGHT_OF, cells[i-1].getId());
				params.setMargins(0,0,0,1);
				if(i>1)
					params.addRule(RelativeLayout.BELOW, cells[i-3].getId());
			}
			//Rightmost column
			else
			{	params.setMargins(1,0,10,1);
				params.addRule(RelativeLayout.RIGHT_OF, cells[i-1].getId());
				if(i>2)
					params.addRule(RelativeLayout.BELOW, cells[i-3].getId());
			}

			cells[i].setLayoutParams(params);
			// onCellTapped sends the INDEX tag in Tapped messages, and the EMPTY MARK tag makes
			// every cell start tappable.
			cells[i].setTag(R.id.INDEX,i);
			cells[i].setTag(R.id.MARK,EMPTY);
		}

		Log.i("Cell Size:", Integer.toString(layoutSize));
		Log.i("LayoutSize", Integer.toString(size.x));
	}

	private void requestAd()
	{
		// Loads a new interstitial; finishRound calls this only when no ad is already loaded.
		AdRequest ad = new AdRequest.Builder().build();
		interstitialAd.loadAd(ad);
	}

	private void setupAds()
	{
		// The banner is loaded once here. The interstitial object is created once and only loaded
		// later by requestAd.
		AdView adView = this.findViewById(R.id.adView);
		AdRequest ad = new AdRequest.Builder().build();
		adView.loadAd(ad);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

		//Restore previous volume and go to the next round
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				// savedVolume was stored by showAdOrNextRound before the ad opened, so the volume
				// is restored even when it was muted for the ad.
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				//Restore volume if it was lowered
				if (audio!=null)
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

				// The round's scoring and the Game Over dialog were held back while the ad was
				// open and run now.
				finishRound();
			}
		});
	}

	//********* MULTIPLAYER BUTTONS************

  public void onMultiTapped(View v)
  {
    // The choice made there returns through the RC_MULTI branch of onActivityResult as the mode,
    // manual and IP extras.
    Intent intent = new Intent(MainActivity.this, MultiDialogActivity.class);
    startActivityForResult(intent, RC_MULTI);
  }

  public void onMailTapped(View v)
  {
    // A mailto URI with ACTION_SENDTO limits the chooser to mail apps, and the subject is filled
    // in beforehand.
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
        "mailto","support@tictactoe.example", null));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Tic-Tac-Toe v4.0");
    startActivity(Intent.createChooser(emailIntent, "Send email..."));
  }

  public void onStatsTapped(View v)
  {
  	showStats();
  }

  public void onSettingsTapped(View v)
  {
    Intent intent = new Intent(this, OptionsActivity.class);
    startActivity(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Forwarded without a check, so this relies on bluetooth having been created in the RC_MULTI
    // branch.
    bluetooth.onRequestPermissionsResult(requestCode,permissions,grantResults);
  }
  
}
