/*
 * Builds a developer screen: a ScrollView whose single vertical LinearLayout holds a caption, a
 * centred Lottie animation and a long column of labelled buttons. Most buttons do nothing until
 * the owner calls the matching setAction* method, which turns a click into a call of the given
 * Runnable. Four buttons instead get their behaviour here: one stacks waiting dialogs, one times
 * loading the workspace index and every project, one starts a WizTrashSimulator on its own thread,
 * and one is left without a listener. A static counter gives only the first instance a background
 * colour.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Debug screen offering buttons for developer actions.
 */
public class ViewBastel extends ScrollView {

	// number of instances created so far
	private static int mViewCount;

	/**
	 * Each button is created once in the constructor, so any setter can be called right after
	 * construction; View keeps one OnClickListener, so calling a setter again replaces the earlier
	 * action.
	 */
	private Button mBtnStartScreen;
	private Button mBtnOldStartScreen;
	private Button mBtnExpressCheckout;
	private Button mBtnEditorPostcard;
	private Button mBtnEditorBook;
	private Button mBtnPrintCreative;
	private Button mBtnPoster;
	private Button mBtnWallDeco;
	private Button mBtnPriceList;
	private Button mBtnLicenses;
	private Button mBtnServiceDialog;
	private Button mBtnWorkspaceManager;
	private Button mBtnAssistentManager;
	private Button mBtnPhotodesk;
	private Button mBtnPhotoscreen;
	private Button mBtnDFM;
	private Button mBtnLocFinder;
	private Button mBtnCart;
	private Button mBtnNewPostcardFPC52;
	private Button mBtnNewPostcardFPC53;
	private Button mBtnNewBook;
	private Button mBtnNewCalendar;
	private Button mBtnDrawSettings;
	private Button mBtnCrashFuture;
	private Button mBtnLeakDetection;
	private Button mBtnNewCard;
	private Button mBtnCardDesignChooser;
	private Button mBtnNewAdventCalendar;
	/**
	 * Labelled "Mein Button"; its listener is set inside the constructor and no setter touches it.
	 */
	private Button mNewViews;
    private Button mBtnTestInternetDialog;
    private Button mBtnTestLocalChannelErrorDialog;

    /**
     * Suppresses the lint warning for the literal button labels passed to setText.
     */
    @SuppressLint("SetTextI18n")
    public ViewBastel(final UIController controller) {
		// All child views are built with getContext(), which returns this controller context
		// passed to super.
		super(controller.getContext());

		// Logs the controller's activity and context at error level on every construction.
		LoggerFactory.getLogger(getClass()).error("######### {} {}", controller.getActivity(), controller.getContext());

		LinearLayout content = new LinearLayout(controller.getContext());
		content.setOrientation(LinearLayout.VERTICAL);

		// only the first instance gets a background color
		if (mViewCount++ == 0) {
			// The post-increment compares the old value: the first instance reads 0 and stores 1,
			// the second reads 1, and nothing lowers the static counter again.
			setBackgroundColor(0xff2a8e26);
		}

		TextView textViewBastelStart = new TextView(getContext());
		textViewBastelStart.setText("BastelStartScreen");
		content.addView(textViewBastelStart);

		// Inflating with a null parent drops any layout params from the XML root, so the size
		// given below applies; the cast expects the layout's root to be a LottieAnimationView.
		LottieAnimationView lottiePepper = (LottieAnimationView) LayoutInflater.from(getContext())
		                                                                       .inflate(R.layout.lottie_test, null);
		// Lottie looks up image assets used by the animation under this folder of the app assets.
		lottiePepper.setImageAssetsFolder("lottie/");
		// The wrapper row fills the width and centres the fixed-size animation inside it.
		LinearLayout group = new LinearLayout(getContext());
		group.setGravity(Gravity.CENTER);
		// dipToPix turns the 200 by 150 dp size into pixels for the current screen density.
		group.addView(lottiePepper,
				new ViewGroup.LayoutParams(UIProperties.dipToPix(200), UIProperties.dipToPix(150)));
		content.addView(group, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));

		mBtnStartScreen = new Button(getContext());
		mBtnStartScreen.setText("Startscreen"); // new startscreen
		content.addView(mBtnStartScreen);

		mBtnOldStartScreen = new Button(getContext());
		mBtnOldStartScreen.setText("Old Startscreen"); // old startscreen
		content.addView(mBtnOldStartScreen);

		mBtnExpressCheckout = new Button(getContext());
		mBtnExpressCheckout.setText("Express Checkout");
		content.addView(mBtnExpressCheckout);

		mBtnEditorPostcard = new Button(getContext());
		mBtnEditorPostcard.setText("Editor Postcard");
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// Only the two editor buttons get this 10 dp bottom margin; other buttons use the default
		// params with no margin.
		buttonParams.bottomMargin = UIProperties.dipToPix(10);
		content.addView(mBtnEditorPostcard, buttonParams);

		mBtnEditorBook = new Button(getContext());
		mBtnEditorBook.setText("Editor Book"); // fotobuch editor
		// A new params object is made so that a later change to one editor button's margin does
		// not also change the other.
		buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		buttonParams.bottomMargin = UIProperties.dipToPix(10);
		content.addView(mBtnEditorBook, buttonParams);

		mBtnPrintCreative = new Button(getContext());
		mBtnPrintCreative.setText("Create Creative Print"); // Creative Printartikel
		content.addView(mBtnPrintCreative);

		mBtnPoster = new Button(getContext());
		mBtnPoster.setText("Create Poster 30x90PPP"); // Poster
		content.addView(mBtnPoster);

		mBtnWallDeco = new Button(getContext());
		mBtnWallDeco.setText("Create WallDeco 30x90AGP"); // Wanddeko
		content.addView(mBtnWallDeco);


		// MATCH_PARENT by WRAP_CONTENT is the same size a vertical LinearLayout gives buttons
		// added without params, so these rows look like the rest.
		mBtnPriceList = new Button(getContext());
		mBtnPriceList.setText("price list");
		content.addView(mBtnPriceList,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				));

		mBtnLicenses = new Button(getContext());
		mBtnLicenses.setText("show licenses");
		content.addView(mBtnLicenses,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				));


		mBtnServiceDialog = new Button(getContext());
		mBtnServiceDialog.setText("Show Management CONSOLE");
		content.addView(mBtnServiceDialog);

		mBtnWorkspaceManager = new Button(getContext());
		mBtnWorkspaceManager.setText("Show Workspace Manager");
		content.addView(mBtnWorkspaceManager);

		mBtnAssistentManager = new Button(getContext());
		mBtnAssistentManager.setText("Show Assistent Manager - Calendar");
		content.addView(mBtnAssistentManager);

		mBtnPhotodesk = new Button(getContext());
		mBtnPhotodesk.setText("Fototisch");
		content.addView(mBtnPhotodesk);

		mBtnPhotoscreen = new Button(getContext());
		mBtnPhotoscreen.setText("New Photoscreen");
		content.addView(mBtnPhotoscreen);

		mBtnDFM = new Button(getContext());
		mBtnDFM.setText("DFM");
		content.addView(mBtnDFM);

		mBtnLocFinder = new Button(getContext());
		mBtnLocFinder.setText("Location Finder");
		content.addView(mBtnLocFinder);

		mBtnCart = new Button(getContext());
		mBtnCart.setText("Cart");
		content.addView(mBtnCart);

		mBtnNewPostcardFPC52 = new Button(getContext());
		mBtnNewPostcardFPC52.setText("New Postcard FPC52");
		content.addView(mBtnNewPostcardFPC52);

		mBtnNewPostcardFPC53 = new Button(getContext());
		mBtnNewPostcardFPC53.setText("New Postcard FPC53");
		content.addView(mBtnNewPostcardFPC53);

		mBtnNewBook = new Button(getContext());
		mBtnNewBook.setText("New Book");
		content.addView(mBtnNewBook);

		mBtnNewCalendar = new Button(getContext());
		mBtnNewCalendar.setText("Kalendar");
		content.addView(mBtnNewCalendar);
		// Buttons are visible by default; changing this flag is how the button would be hidden.
		mBtnNewCalendar.setVisibility(VISIBLE);

		mBtnDrawSettings = new Button(getContext());
		mBtnDrawSettings.setText("Drawing Settings");
		content.addView(mBtnDrawSettings);
		mBtnDrawSettings.setVisibility(VISIBLE);

		mBtnCrashFuture = new Button(getContext());
		mBtnCrashFuture.setText("Crash in Future");
		content.addView(mBtnCrashFuture);
		mBtnCrashFuture.setVisibility(VISIBLE);

		mBtnLeakDetection = new Button(getContext());
		mBtnLeakDetection.setText("detect leaks");
		content.addView(mBtnLeakDetection);

		mBtnNewCard = new Button(getContext());
		mBtnNewCard.setText("Create new greeting card");
		content.addView(mBtnNewCard);

		mBtnCardDesignChooser = new Button(getContext());
		mBtnCardDesignChooser.setText("Go to card design chooser");
		content.addView(mBtnCardDesignChooser);

		mBtnNewAdventCalendar = new Button(getContext());
		mBtnNewAdventCalendar.setText("Create new advent calendar");
		content.addView(mBtnNewAdventCalendar);

		mNewViews= new Button(getContext());
		mNewViews.setText("Mein Button");
		content.addView(mNewViews);

		List<Runnable> runnables = new LinkedList<>();
		// Sleeps of 10 000, 10 000 and 3 000 ms are handed to WaitingDialog.forRunnable; the first
		// right away, the other two through main.runDelayed with delays of 2_000 and 5_000.
		mNewViews.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// shows overlapping waiting dialogs
				WaitingDialog.forRunnable(getContext(), false, null, ()->{
					try {
						// An interrupt is caught and ignored, so the sleep just ends early and the
						// runnable returns normally.
						Thread.sleep(10_000);
					} catch (InterruptedException e) {
					}
				});

				main.runDelayed(2_000, ()->WaitingDialog.forRunnable(getContext(), false, null, ()->{
					try {
						Thread.sleep(10_000);
					} catch (InterruptedException e) {
					}
				}));
				main.runDelayed(5_000, ()->WaitingDialog.forRunnable(getContext(), false, null, ()->{
					try {
						Thread.sleep(3_000);
					} catch (InterruptedException e) {
					}
				}));
			}
		});

		// These two ImageViews have no drawable and are added with the default params.
		content.addView(new ImageView(getContext()));
		content.addView(new ImageView(getContext()));

		// A ScrollView takes one direct child, so content is that child; buttons appended to
		// content after this line still appear because it is the same object.
		addView(content);
		Button btn = new Button(this.getContext());
		btn.setText("benchmark the Wiz");
		content.addView(btn);

		// runBenchmark blocks on await() and get(), so its body is given to the background
		// executor instead of running on the UI thread in the click handler.
		btn.setOnClickListener(v -> Task.create(Exec.inBackground(), () -> {
			runBenchmark(controller.getWorkspace());
			return Result.none();
		}));

		mBtnTestInternetDialog = new Button(getContext());
		mBtnTestInternetDialog.setText("Test Internet-Dialog");
		content.addView(mBtnTestInternetDialog);

		mBtnTestLocalChannelErrorDialog = new Button(getContext());
		mBtnTestLocalChannelErrorDialog.setText("Test local channel error dialog");
		content.addView(mBtnTestLocalChannelErrorDialog);

		Button btnFill = new Button(this.getContext());
		btnFill.setText("Fill wiz with trash");
		btnFill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The WIZ resource data source is looked up from the CWMResources module at click
				// time, not when the view is built.
				WIZDataSource ds = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();
				fillWizResourcesWithTrash(ds);
			}
		});
		content.addView(btnFill);

	}

	/**
	 * Each call starts a new plain thread, so repeated clicks run several simulators at once. Any
	 * Throwable, errors included, is only printed to standard error and ends that thread; the UI
	 * is not told.
	 */
	private void fillWizResourcesWithTrash(WIZDataSource ds) {
		new Thread() {
			@Override
			public void run() {
				try {
					new WizTrashSimulator(ds).simulateDLCManager();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Times three phases with System.currentTimeMillis and logs each: awaiting the workspace
	 * index, listing its DTOs, and loading every listed project. It blocks the calling thread
	 * throughout, which is why it is only started through a background Task.
	 */
	private void runBenchmark(CWWorkspace workspace) {
		Logger logger = LoggerFactory.getLogger(getClass());
		logger.info("benchmarking wiz start");
		long start = System.currentTimeMillis();
		// await() blocks until the index is ready, and get() takes the data source out of its
		// result.
		DataSource ds = workspace.getIndexAsync().await().get();
		logger.info("duration to load index {}", System.currentTimeMillis() - start);

		start = System.currentTimeMillis();
		// The listed DTOs name the projects that the loop below loads one by one.
		List<DTO> ret = DS.list(ds, Id.createEmpty(ds.getId())).get();

		logger.info("duration to load dto index {}", System.currentTimeMillis() - start);

		start = System.currentTimeMillis();
		for (DTO dto : ret) {
			// The last segment of each DTO's DTId is passed to workspace.load as the project key,
			// and assertOk is applied to each load result.
			workspace.load(dto.get(DTId.class, null).getLastSegment()).assertOk();
		}

		long dur2 = System.currentTimeMillis() - start;
		// The average uses integer division, so 5 projects loaded in 1234 ms log 246; with an
		// empty list it logs 0 instead of dividing by zero.
		logger.info("duration to load {} projects took {} in avg", ret.size(), ret.isEmpty() ? 0 : dur2 / ret.size());

		logger.info("benchmarking wiz end");
	}

    /**
     * Wires the "detect leaks" button with a lambda; the effect is the same as the anonymous
     * listeners in the setters below.
     */
    public void setActionLeakDetection(Runnable r) {
		mBtnLeakDetection.setOnClickListener(n -> r.run());
	}

	/**
	 * r runs on the UI thread whenever the button is clicked, and its state is captured by the
	 * listener until a new setter call replaces it.
	 */
	public void setActionShowServiceDialog(Runnable r) {
		mBtnServiceDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionWorkspace(Runnable r) {
		mBtnWorkspaceManager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionAssistent(Runnable r) {
		mBtnAssistentManager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionPhotodesk(Runnable r) {
		mBtnPhotodesk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionDFM(Runnable r) {
		mBtnDFM.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionLocFinder(Runnable r) {
		mBtnLocFinder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionCart(Runnable r) {
		mBtnCart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionEditorPostcard(Runnable r) {
		mBtnEditorPostcard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionEditorBook(Runnable r) {
		mBtnEditorBook.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				r.run();
			}
		});
	}

	/**
	 * Bound to the button labelled "Startscreen"; the old start screen has its own button and
	 * setter below.
	 */
	public void setActionStartScreen(Runnable r) {
		mBtnStartScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionOldStartScreen(Runnable r) {
		mBtnOldStartScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	/**
	 * The FPC52 and FPC53 postcard buttons are separate views, so each needs its own setter call.
	 */
	public void setActionNewPostcard52(Runnable r) {
		mBtnNewPostcardFPC52.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionNewPostcard53(Runnable r) {
		mBtnNewPostcardFPC53.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionNewBook(Runnable r) {
		mBtnNewBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	/**
	 * Bound to the button labelled "Kalendar", whose visibility the constructor sets to VISIBLE.
	 */
	public void setActionNewCalendar(Runnable r) {
		mBtnNewCalendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	/**
	 * The price list button is one of the two added with explicit full-width layout params.
	 */
	public void setActionPriceList(Runnable r) {
		mBtnPriceList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				r.run();
			}
		});
	}

	public void setActionLicenses(Runnable r) {
		mBtnLicenses.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionExpressCheckout(Runnable r) {
		mBtnExpressCheckout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				r.run();
			}
		});
	}

	/**
	 * The view only forwards the click; whatever the "Crash in Future" button does is entirely in
	 * r.
	 */
	public void setActionCrashFuture(Runnable r) {
		mBtnCrashFuture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}


	public void setActionPoster(Runnable r) {
		mBtnPoster.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionWallDeco(Runnable r) {
		mBtnWallDeco.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionPrintCreative(Runnable r) {
		mBtnPrintCreative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	/**
	 * Bound to the button labelled "New Photoscreen", which is a separate view from the
	 * "Fototisch" button.
	 */
	public void setActionNewPhotoscreen(Runnable r) {
		mBtnPhotoscreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionDrawingSettings(Runnable r) {
		mBtnDrawSettings.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionGoToCardDesignChooser(Runnable r) {
		mBtnCardDesignChooser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionNewCard(Runnable r) {
		mBtnNewCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionNewAdventCalendar(Runnable r) {
		mBtnNewAdventCalendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	/**
	 * These last two dialog buttons are added after the benchmark button, so they sit at the
	 * bottom of the column, just above the fill button.
	 */
	public void setActionTestInternetDialog(Runnable r) {
		mBtnTestInternetDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

	public void setActionTestLocalChannelErrorDialog(Runnable r) {
		mBtnTestLocalChannelErrorDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
	}

}
