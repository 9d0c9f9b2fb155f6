package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.ui.activity.AppUser.toast;
import static ir.pellavo.ui.activity.SocialSteps.textOf;
import static ir.pellavo.util.EncodeUtils.encodeNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.Robot;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.customui.dialogs.AvatarDialogFragment;
import ir.pellavo.ui.customui.dialogs.BigIconDialogFragment;
import ir.pellavo.ui.customui.dialogs.CoinDialogFragment;
import ir.pellavo.ui.customui.dialogs.EnterConfirmCodeDialog;
import ir.pellavo.ui.customui.dialogs.InviteFriendsDialogFragment;
import ir.pellavo.ui.customui.dialogs.LuckyWheelDialog;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.SingleButtonDialogFragment;
import ir.pellavo.ui.customui.dialogs.SpecialPackageDialog;
import ir.pellavo.ui.customui.dialogs.StoreItemListDialogFragment;
import ir.pellavo.ui.fragment.StoreFragment;

/** The store and coins, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Used to read string resources, so the expected texts follow the app's own strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theStoreTabShowsTheCoinPacksWithTheirPricesAndTheItemPackagesAndItsHelp() {
        MainActivity main = reachMainScreen();
        View store = openStore(main);
        assertNotNull(text(store, "۱۰۰ سکه"));
        assertNotNull(text(store, "۱ هزار تومان"));
        assertNotNull(text(store, "۵ هزار تومان"));
        assertNotNull(text(store, "آواتار"));
        assertNotNull(text(store, "ضریب امتیاز"));
        // The help button opens a popup whose view must contain the store's help text.
        tap(store.findViewById(R.id.questionBtn));
        PopupMessageDialogFragment help = dialog(main, PopupMessageDialogFragment.class);
        assertNotNull(text(help.getView(), app.getString(R.string.store_help_dialog)));
    }

    /**
     * With the rewards cleared, the first coin pack's text is absent, yet openStore still returns,
     * because its wait looks only for the score-multiplier package.
     */
    @Test
    public void withNoRewardsTheStoreStillShowsItsItemPackages() {
        TestNinjaApp.vasServer.clearRewards();
        assertNull(text(openStore(reachMainScreen()), "۱۰۰ سکه"));
    }

    @Test
    public void anItemIsBoughtWithCoinsAndWithTooFewCoinsTheStoreOpensForMore() {
        MainActivity main = reachMainScreen();
        // GameServer sells item 6 (50 messages) for 100 coins, so 150 leaves 50 coins and 50 more
        // chats; the second purchase needs 100 and so fails.
        TestNinjaApp.gameServer.user(PHONE).coin = 150;
        int chats = TestNinjaApp.gameServer.user(PHONE).chatCount;
        buyInPackage(main, openStore(main), "گفتگو", "۵۰ پیام");
        waitUntil("the purchase", () -> app.getString(R.string.storeItem_purchased).equals(toast()));
        assertEquals(50, DataBaseManager.getInstance().getCoinNum());
        assertEquals(chats + 50, DataBaseManager.getInstance().getChatNum());
        View store = storeView(main);
        // textOf is polled because the counter may update after the toast.
        waitUntil("the store's counter shows the balance", () -> "۵۰".equals(textOf(store, R.id.coinNumber)));

        buyInPackage(main, store, "گفتگو", "۵۰ پیام");
        waitUntil("the call for coins", () -> app.getString(R.string.youNeedMoreCoin).equals(toast()));
        // The store counts as reopened only when storeView returns a view other than the one held
        // before, which shows it was built again.
        waitUntil("the store anew", () -> storeView(main) != null && storeView(main) != store);
        assertEquals(50, TestNinjaApp.gameServer.user(PHONE).coin);
    }

    @Test
    public void aFreeAvatarIsChosenAndAPaidOneBought() {
        MainActivity main = reachMainScreen();
        TestNinjaApp.gameServer.user(PHONE).coin = 350;
        // Item 101 costs 0 and its image path is "/media/store/101.png", which becomes the user's
        // avatar on the server.
        tapNear(openStore(main), "آواتار", 0);
        AvatarDialogFragment avatars = dialog(main, AvatarDialogFragment.class);
        tapAvatar(avatars, 0);
        waitUntil("the free avatar", () -> "/media/store/101.png".equals(TestNinjaApp.gameServer.user(PHONE).avatar));

        tapNear(storeView(main), "آواتار", 0);
        // Grid position 1 is item 102, costing 300, so 350 coins drop to 50 both on the server and
        // locally.
        tapAvatar(dialog(main, AvatarDialogFragment.class), 1);
        SingleButtonDialogFragment confirm = dialog(main, SingleButtonDialogFragment.class, app.getString(R.string.avatar_buy_coin));
        tapNear(confirm.getView(), app.getString(R.string.avatar_buy_coin), R.id.popup_buttonsContainer);
        waitUntil("the paid avatar", () -> "/media/store/102.png".equals(TestNinjaApp.gameServer.user(PHONE).avatar));
        assertEquals(50, TestNinjaApp.gameServer.user(PHONE).coin);
        assertEquals(50, DataBaseManager.getInstance().getCoinNum());
    }

    @Test
    public void aCoinPackIsPaidByPhoneBillOnlyWhenTheChargeGoesThrough() {
        MainActivity main = reachMainScreen();
        View store = openStore(main);
        // Before allowCharge the vasServer refuses the charge, so the coin count stays at 0.
        buyCoinPack(main, store);
        waitUntil("the failed payment", () -> "پرداخت انجام نشد.".equals(toast()));
        assertEquals(0, DataBaseManager.getInstance().getCoinNum());

        TestNinjaApp.vasServer.allowCharge(PHONE);
        // The same store view is reused, and the coin pack now grants 100 coins on both sides.
        buyCoinPack(main, store);
        waitUntil("the coins of the pack", () -> DataBaseManager.getInstance().getCoinNum() == 100);
        assertEquals(100, TestNinjaApp.gameServer.user(PHONE).coin);
    }

    @Test
    public void aPhoneTopUpIsGivenForCampaignPointsOnly() {
        MainActivity main = reachMainScreen();
        View store = openStore(main);
        tap(store.findViewById(R.id.btnGetChargeContainer));
        waitUntil("the refusal", () -> "Insufficient balance.".equals(toast()));

        // The 1500 points given, less the 1000-toman top-up, leave the 500 that the next wait
        // expects as coins.
        TestNinjaApp.vasServer.givePoints(PHONE, 1500, 0);
        tap(store.findViewById(R.id.btnGetChargeContainer));
        waitUntil("the top-up", () -> "شارژ 1000 تومانی برای شما فرستاده شد.".equals(toast()));
        waitUntil("the points left as coins", () -> DataBaseManager.getInstance().getCoinNum() == 500);
    }

    @Test
    public void theLuckyWheelSpinsToTheSlotWonAndItsCoinsArrive() {
        TestNinjaApp.vasServer.pickSlot("3314");
        MainActivity main = mainScreenFor(MainActivity.ACTION_LUCKY_WHEEL);
        LuckyWheelDialog wheel = dialog(main, LuckyWheelDialog.class);
        tap(wheel.getView().findViewById(R.id.popup_down_button));
        dialog(main, BigIconDialogFragment.class, "50 سکه");
        waitUntil("the slot's coins", () -> DataBaseManager.getInstance().getCoinNum() == 50);
    }

    @Test
    public void theDailyFreeCoinsAreGivenOnceADay() {
        MainActivity main = reachMainScreen();
        openFreeCoins(main);
        tapItem(main, app.getString(R.string.get_free_coin_daily));
        dialog(main, CoinDialogFragment.class);
        // The local count must equal the server's, and both are 30 after the first daily prize.
        assertEquals(TestNinjaApp.gameServer.user(PHONE).coin, DataBaseManager.getInstance().getCoinNum());
        assertEquals(30, DataBaseManager.getInstance().getCoinNum());

        // The hours and minutes left are read off the test clock, which runs apart from the server's.
        tapItem(main, app.getString(R.string.get_free_coin_daily));
        // The format is filled with "@" and split, keeping only the text before the first
        // placeholder, so the toast is matched by prefix whatever hours and minutes it shows.
        String timeLeft = app.getString(R.string.getTodayFreeCoinBefore, "@", "@").split("@")[0];
        waitUntil("the time left", () -> String.valueOf(toast()).startsWith(timeLeft));
        // The second tap gives nothing: the server still holds 30.
        assertEquals(30, TestNinjaApp.gameServer.user(PHONE).coin);
    }

    @Test
    public void theDailyReminderLeadsToTheFreeCoins() {
        MainActivity main = reachMainScreen();
        // The daily reminder shows on its own after the main screen is reached; its button row is
        // found by the text of its "get" button.
        SingleButtonDialogFragment reminder = dialog(main, SingleButtonDialogFragment.class, app.getString(R.string.freeCoin));
        tapNear(reminder.getView(), app.getString(R.string.get), R.id.popup_buttonsContainer);
        dialog(main, CoinDialogFragment.class);
        assertEquals(30, DataBaseManager.getInstance().getCoinNum());
    }

    @Test
    public void aGiftCodeGivesItsCoinsOnceAndAnUnknownOneNothing() {
        // The code is registered before the app reaches the server, worth 40 coins and usable once
        // by each user.
        TestNinjaApp.gameServer.addGiftCode("NOWRUZ", 40);
        MainActivity main = reachMainScreen();
        openFreeCoins(main);
        enterGiftCode(giftCodeDialog(main), "NOWRUZ");
        waitUntil("the gift", () -> app.getString(R.string.gift_code_set).equals(toast()));
        assertEquals(40, DataBaseManager.getInstance().getCoinNum());

        InviteFriendsDialogFragment dialog = giftCodeDialog(main);
        enterGiftCode(dialog, "NOWRUZ");
        // The same dialog stays open, and its messages appear inside its view instead of as
        // toasts.
        waitUntil("the used code", () -> text(dialog.getView(), app.getString(R.string.gift_code_used_already)) != null);
        enterGiftCode(dialog, "NOWRUZ2");
        waitUntil("the unknown code", () -> text(dialog.getView(), app.getString(R.string.fake_gift_code)) != null);
        // Neither the reused code nor the unknown one added coins: the server still holds 40.
        assertEquals(40, TestNinjaApp.gameServer.user(PHONE).coin);
    }

    @Test
    public void afterALostMatchTheGoldenPackageIsOfferedButNoStoreAppSellsIt() {
        reachMainScreen();
        // A guest's result stays on the phone; a player's goes to the server (the playing area's call).
        DataBaseManager.getInstance().clearTable(Profile.class);
        DataBaseManager.getInstance().insertProfile(Profile.createGuestProfile());
        UserSerializer robot = new Robot(app).getRobotInfo();
        robot.setFriend("not_friend");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, ResultActivity.createIntent(app, 1,
                encodeNumber(20), encodeNumber(5), encodeNumber(90), robot, "", false, false, new int[]{1}, new String[0], true))
                .setup().get();
        SpecialPackageDialog golden = dialog(result, SpecialPackageDialog.class);
        // GameServer's splash prices are 10000 for one month, 9000 for three and 8000 for six,
        // which gives 10% and 20% off the monthly price.
        assertNotNull("three months' discount on the monthly price", text(golden.getView(), "10% تخفیف"));
        assertNotNull(text(golden.getView(), "20% تخفیف"));
        tap(golden.getView().findViewById(R.id.popup_buttonsContainer));
        // Tapping buy ends in the dialog titled bazzarNotAvailable_title rather than a purchase.
        dialog(result, SingleButtonDialogFragment.class, app.getString(R.string.bazzarNotAvailable_title));
    }

    @Test
    public void anInviteRewardRefreshesTheCoinsFromTheServer() {
        MainActivity main = mainScreenFor("action_invite");
        dialog(main, CoinDialogFragment.class);
        // The 75 coins are the ones mainScreenFor puts on the server after subscribing, so the
        // count must come from the server and not from the device.
        assertEquals(75, DataBaseManager.getInstance().getCoinNum());
    }

    /** Taps the store tab and waits for its packs. */
    private View openStore(MainActivity main) {
        // The tab is tapped only after the start intent's action reads as the empty string, which
        // the test treats as the intent having been handled.
        waitUntil("the start intent to be handled", () -> "".equals(main.getIntent().getAction()));
        tap(text(main.getWindow().getDecorView(), app.getString(R.string.store)));
        // A one-slot array lets the lambda keep the view it found, so the returned view is the one
        // that passed both checks.
        View[] store = new View[1];
        waitUntil("the store's packs", () -> (store[0] = storeView(main)) != null && text(store[0], "ضریب امتیاز") != null);
        return store[0];
    }

    /**
     * Looks in the child fragments of the fragment in content_frame and returns the first
     * StoreFragment's view. It returns null when there is no main fragment or no store page.
     */
    private static View storeView(MainActivity main) {
        Fragment mainFragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mainFragment != null)
            for (Fragment page : mainFragment.getChildFragmentManager().getFragments())
                if (page instanceof StoreFragment)
                    return page.getView();
        return null;
    }

    private void buyInPackage(MainActivity main, View store, String pack, String item) {
        tapNear(store, pack, 0);
        StoreItemListDialogFragment list = dialog(main, StoreItemListDialogFragment.class);
        // The list row's R.id.parent is tapped, not the text itself.
        tapNear(list.getView(), item, R.id.parent);
    }

    /** Taps the first coin pack and answers the code the operator sends. */
    private void buyCoinPack(MainActivity main, View store) {
        tapNear(store, "۱۰۰ سکه", 0);
        EnterConfirmCodeDialog code = dialog(main, EnterConfirmCodeDialog.class);
        ((EditText) code.getView().findViewById(R.id.popup_codeTxt)).setText("1234");
        tap(code.getView().findViewById(R.id.popup_buttonsContainer));
        // The purchase goes on only once the dialog is gone, whether it was dismissed or never
        // kept.
        waitUntil("the code dialog to close", () -> code.getDialog() == null || !code.getDialog().isShowing());
    }

    private static void tapAvatar(AvatarDialogFragment avatars, int position) {
        GridView grid = avatars.getView().findViewById(R.id.avatarGridView);
        // Grid children appear only after the adapter lays them out, so the position is polled.
        waitUntil("the avatars", () -> grid.getChildAt(position) != null);
        tap(grid.getChildAt(position).findViewById(R.id.imgStickerBackground));
    }

    /** The main screen as a notification with this action opens it; the server holds 75 coins. */
    private static MainActivity mainScreenFor(String action) {
        // The server's coins are set after the subscription and launch steps but before the
        // activity is built, so the first refresh reads 75.
        AppUser.subscribed();
        Intent intent = AppUser.startedActivity(AppUser.tapIcon()).setAction(action);
        TestNinjaApp.gameServer.user(PHONE).coin = 75;
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Settings tab, then its free-coin row. */
    private void openFreeCoins(MainActivity main) {
        // The same wait on the empty intent action as in openStore, before the settings tab is
        // tapped.
        waitUntil("the start intent to be handled", () -> "".equals(main.getIntent().getAction()));
        tap(text(main.getWindow().getDecorView(), app.getString(R.string.settings)));
        waitUntil("the settings tab", () -> text(main.getWindow().getDecorView(), app.getString(R.string.free_coin)) != null);
        tapNear(main.getWindow().getDecorView(), app.getString(R.string.free_coin), R.id.parent);
    }

    private InviteFriendsDialogFragment giftCodeDialog(MainActivity main) {
        tapItem(main, app.getString(R.string.gift_code));
        return dialog(main, InviteFriendsDialogFragment.class);
    }

    private static void enterGiftCode(InviteFriendsDialogFragment dialog, String code) {
        ((EditText) dialog.getView().findViewById(R.id.popup_inviteCodeTxt)).setText(code);
        tap(dialog.getView().findViewById(R.id.popup_buttonsContainer));
    }

    /** Taps the free-coin page's row of this title. */
    private static void tapItem(MainActivity main, String title) {
        ListView[] list = new ListView[1];
        // Each poll either finds the titled row or scrolls to the end and reports false, so a row
        // below the fold shows up on a later poll.
        waitUntil("the free-coin page", () -> (list[0] = main.findViewById(R.id.freeCoinItemsList)) != null
                && (text(list[0], title) != null || scrollDown(list[0])));
        View row = text(list[0], title);
        // The row is climbed to the list's direct child, because getPositionForView and
        // performItemClick work on that child, and the click runs the list's item listener as a
        // real tap would.
        while (row.getParent() != list[0])
            row = (View) row.getParent();
        int position = list[0].getPositionForView(row);
        list[0].performItemClick(row, position, list[0].getItemIdAtPosition(position));
    }

    /** Scrolls the list to its end, as a user does to find a row below; false, as nothing is found yet. */
    private static boolean scrollDown(ListView list) {
        // On an empty list this selects position -1.
        list.setSelection(list.getCount() - 1);
        return false;
    }

    /** Taps the view of this id in the row or dialog that shows this text; id 0 taps the row. */
    private static void tapNear(View root, String text, int id) {
        // The text must already be shown, since nothing here waits.
        View near = text(root, text);
        assertNotNull("shown: " + text, near);
        // The climb stops at the first ancestor with a click listener (id 0) or the first one that
        // contains the id. If no ancestor qualifies, the climb ends in an exception and no tap
        // happens.
        while (id == 0 ? !near.hasOnClickListeners() : near.findViewById(id) == null)
            near = (View) near.getParent();
        tap(id == 0 ? near : near.findViewById(id));
    }
}
