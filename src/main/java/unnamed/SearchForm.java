/*
 * Collects a business query and radius, runs a local search around the current map centre and
 * turns the XML reply into SearchResult entries in results. The constructor builds and shows the
 * form, and runLoop then polls commands every 100 ms while servicing the chat client. runLoop
 * returns 2 when a search yields results and 1 on cancel. It returns 0 on exit or stop, or when
 * the recent-search menu returns 0. Choosing a recent search fills the query field from the
 * account's history.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form {
  private TextField radiusFld;
  /**
   * Being static, its label is fixed by the language index in effect when the class is first
   * loaded.
   */
  private static final Command recentCommand = new Command(LocaleStrings.selectRecentBusiness[App.langIndex], Command.SCREEN, 1);
  private final Command okCommand = new Command(LocaleStrings.ok[App.langIndex], Command.OK, 2);
  private final Command cancelCommand = new Command(LocaleStrings.cancel[App.langIndex], Command.SCREEN, 5);
  private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 6);
  private TextField queryField;
  private double defaultRadius;
  public Vector results = new Vector();
  
  public SearchForm(double defaultRadius) throws Exception {
    super("IMHere");
    this.defaultRadius = defaultRadius;
    this.queryField = new TextField(LocaleStrings.businessExample[App.langIndex], "", 1000, TextField.ANY);
    // Unit 0 selects the kilometre prompt; fetchResults converts the entered value to miles in
    // that case.
    String radiusPrompt = (App.account.unit == 0 ? LocaleStrings.radiusKm : LocaleStrings.radiusMi)[App.langIndex];
    radiusFld = new TextField(radiusPrompt, defaultRadius+"", 20, TextField.DECIMAL);
    StringItem recentBtn = new StringItem("", LocaleStrings.selectRecentBusiness[App.langIndex], Item.HYPERLINK);
    recentBtn.setDefaultCommand(recentCommand);
    recentBtn.setItemCommandListener(App.commandSource);
    addCommand(okCommand);
    addCommand(cancelCommand);
    addCommand(exitCommand);
    append(queryField);
    append(recentBtn);
    append(radiusFld);
    setCommandListener(App.commandSource);
    App.show(this);
  }

  public final int runLoop() throws Exception {
    // The query is cleared on each entry, so the form starts empty even when reused.
    queryField.setString("");
    final AppStarter controller = App.commandSource;
    while (true) {
      final Command command = controller.takePendingCommand();
      if (App.requireConfirm(command == exitCommand)) break;
      if (App.runState.value == 0) break;
      if (command == cancelCommand) {
        return 1;
      }
      if (command == okCommand) {
        fetchResults(queryField.getString());
        // Only a search with results saves the query to recent searches and closes the form;
        // otherwise an alert shows and the loop continues.
        if (results.size() != 0) {
          App.account.recentSearches.add(queryField.getString());
          return 2;
        }
        App.alert(LocaleStrings.infoUnavailable[App.langIndex]);
      } else if (command == recentCommand) {
        ItemMenuScreen mr = new ItemMenuScreen(App.account.recentSearches);
        int menuResult = mr.waitForChoice();
        if (menuResult == 0) {
          return 0;
        }
        if (menuResult == 2) queryField.setString(mr.getChosenText());
        App.show(this);
      }
      App.frcClient.updateState();
      App.frcClient.checkTimeouts();
      App.frcClient.processInvite();
      Thread.sleep(100);
    }
    return 0;
  }
  
  /**
   * The centre comes from the viewport's tile and pixel offset at the current zoom. An unparsable
   * radius falls back to the default. Any failure while requesting or parsing is printed and
   * swallowed, and the wait form is closed either way.
   */
  private void fetchResults(String query) {
    final double centerLon = TileCoordinate.tileToLongitude(App.settings.viewport.tileX, App.settings.viewport.offsetX, App.settings.zoomLevel);
    final double centerLat = TileCoordinate.tileToLatitude(App.settings.viewport.tileY, App.settings.viewport.offsetY, App.settings.zoomLevel);
    double radius = 0;
    try {
      radius = Double.parseDouble(radiusFld.getString());
    } catch (Exception error) {
      radius = defaultRadius;
    }
    // the service expects the radius in miles
    if (App.account.unit == 0) radius /= 1.609344;
    final HttpClient client = new HttpClient();
    final WaitForm pleaseWait = new WaitForm(LocaleStrings.retrievingInfo[App.langIndex], 0, null);
    try {
      final byte[] resp = client.requestWithFallback(null, "/LocalSearchService/V3/localSearch?appid=YOUR_APP_ID&latitude="+centerLat+"&longitude="+centerLon+"&radius="+radius+"&query="+App.urlEncodeUtf8(query)+"&results=5", true, App.localHosts);
      final String xml = new String(resp, "UTF-8");
      System.out.println("xml.size="+xml.length());
      final Vector xlongs = App.parseTags("Longitude", xml);
      final Vector ylats =  App.parseTags("Latitude", xml);
      final Vector titles = App.parseTags("Title", xml);
      final Vector addrs = App.parseTags("Address", xml);
      final Vector cities = App.parseTags("City", xml);
      final Vector states = App.parseTags("State", xml);
      final Vector phones = App.parseTags("Phone", xml);
      final Vector ratings = App.parseTags("AverageRating", xml);
      final Vector reviews = App.parseTags("LastReviewIntro", xml);
      // The tag vectors are paired by index, so the i-th Longitude goes with the i-th value of
      // every other tag, and the number of results follows the Longitude count.
      for (int i=0;i<xlongs.size();i++) {
        final double xlng = Double.parseDouble((String)xlongs.elementAt(i));
        final double yl = Double.parseDouble((String)ylats.elementAt(i));
        final String title = (String)titles.elementAt(i);
        final String addr = (String)addrs.elementAt(i);
        final String city = (String)cities.elementAt(i);
        final String state = (String)states.elementAt(i);
        final String phone = (String)phones.elementAt(i);
        final String rating = (String)ratings.elementAt(i);
        final String review = (String)reviews.elementAt(i);
        final SearchResult result = new SearchResult(yl, xlng, App.settings.zoomLevel, title, addr, city, state, phone, rating, review);
        this.results.addElement(result);
      }
    } catch (Throwable ex) { ex.printStackTrace(); }
    pleaseWait.close();
  }
}
