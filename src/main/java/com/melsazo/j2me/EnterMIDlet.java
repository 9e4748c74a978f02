package com.melsazo.j2me;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet with the screens: main, register, search, searching, result, menu, about, plus two
 * alerts. Every screen and command is built once by its getter and cached. commandAction compares
 * them by identity, so always obtain them through the getters and never construct a second
 * instance.
 */
public class EnterMIDlet extends MIDlet implements CommandListener {
    private boolean started = false;
    private SearchResponse response;
    private boolean responseReady = false;
    private volatile boolean cancelled = false;
    volatile SearchTask task; // the search whose answer is awaited
    private Timer timer;
    private Form mainForm; //MAIN
    private ImageItem mainImageItem; //MAIN

    private TextBox registerTextBox; //REGISTER

    private Form searchForm; //SEARCH
    private ImageItem searchImageItem; //SEARCH
    private TextField searchField; //SEARCH

    private Alert errorAlert; //ERROR
    private Form resultForm; //RESULT
    private StringItem resultItem; //RESULT
    private Alert connectionAlert; //CONNECTION
    private Form searchingForm; //SEARCHING
    private ImageItem searchingImageItem; //SEARCHING
    private Form menuForm; //MENU
    private ImageItem menuImageItem; //MENU
    private Form aboutForm; //ABOUT
    private StringItem aboutItem; //ABOUT

    private Command exitCommand;// MAIN
    private Command startCommand;// MAIN
    private Command registerCommand;// REGISTER
    private Command backCommand;
    private Command registerBackCommand; // REGISTER->MAIN
    private Command searchCommand;// SEARCH
    private Command searchMenuCommand; // SEARCH->MENU
    private Command errorOkCommand; // ERROR
    private Command nextSearchCommand; // RESULT->SEARCH
    private Command connectionOkCommand;// CONNECTION->SEARCH
    private Command stopCommand; // SEARCHING->SEARCH
    private Command resultMenuCommand;// RESULT->MENU
    private Command aboutCommand; // MENU->ABOUT
    private Command menuExitCommand;// MENU
    private Command menuSearchCommand;// MENU->SEARCH
    private Command aboutBackCommand; // ABOUT->MENU

    
    private Image mainImage;// MAIN(IMAGE)
    private Image searchImage;// SEARCH
    private Font font;
    private Image searchingImage;// SEARCHING

    public EnterMIDlet() {
    }
    
    public void startMIDlet() {
        switchDisplayable(null, getMainForm());
    }
    
    public void resumeMIDlet() {}
    
    /**
     * With a non-null alert the alert is shown first, and nextDisplayable only takes over once the
     * alert is dismissed. With null the switch is immediate.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {display.setCurrent(nextDisplayable);}
        else {display.setCurrent(alert, nextDisplayable);}
    }

    /**
     * Dispatch first matches the current screen by identity, then the command. A command that
     * matches nothing on its screen is ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Ok on the error alert returns to the search form, as on the connection alert.
        if (displayable== errorAlert) {// Alert
            if (command == errorOkCommand) {
                switchDisplayable(null, getSearchForm());
                return;
            }
            
        } else if (displayable == connectionAlert) {// Alert
            if (command == connectionOkCommand) {
                switchDisplayable(null, getSearchForm());
                return;
            }
            
        } else if (displayable == mainForm) {// Form
            if (command == exitCommand) {
                exit();
                return;
            } else if (command == startCommand) {
                openMenuFromStart();
                return;
            }
            
        } else if (displayable == aboutForm) {// Form
            if (command == aboutBackCommand) {
                switchDisplayable(null, getMenuForm());
                return;
            }
            
        } else if (displayable == searchForm) {// Form
            if (command == searchMenuCommand) {
                switchDisplayable(null, getMenuForm());
                return;
            } else if (command == searchCommand) {
                startSearch();
                return;
            }

        } else if (displayable == resultForm) {// Form
            if (command == resultMenuCommand) {
                switchDisplayable(null, getMenuForm());
                return;
            } else if (command == nextSearchCommand) {
                switchDisplayable(null, getSearchForm());
                return;
            }

        } else if (displayable == searchingForm) {// Form
            // The flag is set before leaving the screen, so a response that arrives later is
            // dropped by recievedServerResponse. The worker thread itself keeps running.
            if (command == stopCommand) {
                cancelled = true;
                switchDisplayable(null, getSearchForm());
                return;
            }
           
        } else if (displayable == menuForm) {// Form
            if (command == menuExitCommand) {
                exit();
                return;
            } else if (command == aboutCommand) {
                // This overwrites the about item with the same text it was built with in
                // getAboutItem. Keep both copies of the text in step.
                getAboutItem().setText(
                        "Copyright © 2009 by Example Apps Co.\n" +
                        "All rights reserved.\n\n"+
                        "Please, Read User Agreement:\n" +
                        "http://foodscan.example/ua.html\n\n"+
                        "About:\n\n"+
                        "FOODSCAN.example is a FREEWARE wireless program for easy shopping, allowing a consumer to receive complete and latest information about food ingredients (additives, colorants, flavors, etc.), shortlisted on the food packages with side effects they may cause to your health (include experts' opinions, latest research results, list of countries where they are banned etc).\n\n"+
                        "Key advantage of FOODSCAN: on-line database with latest information and news in food industry about additives, colorants, colorants etc.\n\n"+
                        "FOODSCAN client is now available for the major part of modern phones and smartphones, such as.: iPhone, Windows Mobile 6+, Pocket PC, Series 60 and Java phones(j2me).\n\n"+
                        "Team of experts in nutrition updates FOODSCAN.example every day and monitor all the latest industry news, prohibitions, test results, notifications, warnings about any kind of food components, including additives, ingredients, colorings, flavorings etc.\n\n" +
                        "Using FOODSCAN.example in shops and supermarkets will let you know the essence of what you are buying and side effects it may cause to your health!\n"+
                        "For any kind of questions and support information:\nsupport@foodscan.example\n\n"+
                        "For commercial/ cooperation offers:\n" +
                        "offers@exampleapps.example\n\n"+
                        "For contacts:\n"+
                        "http://foodscan.example/about.html\n\n" +
                        "Company:\nExample Apps Co. (http://exampleapps.example)\n\n");
                switchDisplayable(null, getAboutForm());
                return;
            } else if (command == menuSearchCommand) {
                switchDisplayable(null, getSearchForm());
                return;
            }
                
        } else if (displayable == registerTextBox) {// TextBox
            if (command == registerBackCommand) {
                switchDisplayable(null, getMainForm());
                return;
            } else if (command == registerCommand) {
                openMenuFromRegister();
                return;
            }
        }
    }
    
    public void exit() {
        exitMIDlet();
    }

    /**
     * On IOException the field stays null. The load is then retried on each call, and null is
     * returned so the ImageItem falls back to its alt text. getSearchImage and getSearchingImage
     * behave the same way.
     */
    public Image getMainImage() {
        if (mainImage == null) {
            try {
                mainImage = Image.createImage("/mainfirstsmall.png");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mainImage;
    }

    /**
     * Only the main form is shown by startMIDlet. Its Start command goes straight to the menu.
     */
    public Form getMainForm() {
        if (mainForm == null) {
            mainForm = new Form("FOODSCAN.example", new Item[] {getMainImageItem()});
            mainForm.addCommand(getStartCommand());
            mainForm.addCommand(getExitCommand());            
            mainForm.setCommandListener(this);
        }
        return mainForm;
    }

    public Command getStartCommand() {
        if (startCommand == null) {
            startCommand = new Command("Start", Command.SCREEN, 0);
        }
        return startCommand;
    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of mainImageItem component.
     * @return the initialized component instance
     */
    public ImageItem getMainImageItem() {
        if (mainImageItem == null) {
            mainImageItem = new ImageItem("", getMainImage(), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER | Item.LAYOUT_VEXPAND, "<Missing Image>", ImageItem.PLAIN);
            // -1, -1 unlocks both dimensions so the item takes its natural size.
            mainImageItem.setPreferredSize(-1, -1);
        }
        return mainImageItem;
    }

    public void openMenuFromStart() {
        switchDisplayable(null, getMenuForm());
    }

    /**
     * Returns an initiliazed instance of registerTextBox component.
     * @return the initialized component instance
     */
    public TextBox getRegisterTextBox() {
        if (registerTextBox == null) {
            // The key is limited to 15 characters of any input type.
            registerTextBox = new TextBox("Please, enter Registration Key", "", 15, TextField.ANY);
            registerTextBox.addCommand(getRegisterCommand());
            registerTextBox.addCommand(getRegisterBackCommand());
            registerTextBox.setCommandListener(this);
        }
        return registerTextBox;
    }

    /**
     * Returns an initiliazed instance of registerCommand component.
     * @return the initialized component instance
     */
    public Command getRegisterCommand() {
        if (registerCommand == null) {
            registerCommand = new Command("Register", Command.OK, 0);
        }
        return registerCommand;
    }

    public Command getRegisterBackCommand() {
        if (registerBackCommand == null) {
            registerBackCommand = new Command("Back", Command.BACK, 0);
        }
        return registerBackCommand;
    }

    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    public void openMenuFromRegister() {
        switchDisplayable(null, getMenuForm());
    }

    /**
     * Returns an initiliazed instance of searchForm component.
     * @return the initialized component instance
     */
    public Form getSearchForm() {
        if (searchForm == null) {
            // The search field keeps its text between visits, since the form is cached and only
            // startRequest reads it.
            searchForm = new Form("FOODSCAN.example: SEARCH", new Item[] { getSearchImageItem(), getSearchField() });
            searchForm.addCommand(getSearchCommand());
            searchForm.addCommand(getSearchMenuCommand());
            searchForm.setCommandListener(this);
        }
        return searchForm;
    }

    /**
     * Returns an initiliazed instance of searchCommand component.
     * @return the initialized component instance
     */
    public Command getSearchCommand() {
        if (searchCommand == null) {
            searchCommand = new Command("Search!", Command.OK, 0);
        }
        return searchCommand;
    }

    /**
     * Returns an initiliazed instance of searchMenuCommand component.
     * @return the initialized component instance
     */
    public Command getSearchMenuCommand() {
        if (searchMenuCommand == null) {
            searchMenuCommand = new Command("Menu", Command.BACK, 0);
        }
        return searchMenuCommand;
    }

    /**
     * The searching screen goes up before the request starts, so Stop is available for the whole
     * round trip.
     */
    public void startSearch() {
        switchDisplayable(null, getSearchingForm());
        startRequest();
    }

    /**
     * The box is cleared on every opening so a previous key does not reappear.
     */
    public void showRegisterBox() {
        getRegisterTextBox().setString("");
        switchDisplayable(null, getRegisterTextBox());
    }

    /**
     * Returns an initiliazed instance of errorAlert component.
     * @return the initialized component instance
     */
    public Alert getErrorAlert() {
        if (errorAlert == null) {
            errorAlert = new Alert("Error", "Wrong registration code", null, null);
            errorAlert.addCommand(getErrorOkCommand());
            errorAlert.setCommandListener(this);
            // With FOREVER the alert stays until a command is chosen, and this listener handles
            // that command.
            errorAlert.setTimeout(Alert.FOREVER);
        }
        return errorAlert;
    }

    /**
     * Returns an initiliazed instance of errorOkCommand component.
     * @return the initialized component instance
     */
    public Command getErrorOkCommand() {
        if (errorOkCommand == null) {
            errorOkCommand = new Command("Ok", Command.OK, 0);
        }
        return errorOkCommand;
    }

    /**
     * responseReady is true only after recievedServerResponse stored a non-null response, so
     * response.kind is safe inside the check. A wrong-number reply goes to the error alert. An
     * error, or no response yet, goes to the connection alert. Anything else fills the result item
     * and shows the result form.
     */
    public void showResponse() {
        // screen to show: 1 - error alert, 2 - connection alert, 3 - results
        int rKind = 2;
        if (responseReady) {
            if (response.kind == SearchResponse.KIND_WRONG_NUMBER) {
                rKind = 1;
            } else if (response.kind == SearchResponse.KIND_ERROR) {
                rKind = 2;
                getConnectionAlert().setString(response.error);
            } else {
                rKind = 3;
                getResultItem().setText(response.text);
            }
        }
        switch (rKind) {
        case 2:
            switchDisplayable(null, getConnectionAlert());
            break;
        case 3:
            switchDisplayable(null, getResultForm());
            break;
        default:
            switchDisplayable(null, getErrorAlert());
            break;
        }
    }

    /**
     * Returns an initiliazed instance of connectionAlert component.
     * @return the initialized component instance
     */
    public Alert getConnectionAlert() {
        if (connectionAlert == null) {
            connectionAlert = new Alert("Connection error", "Network access error", null, null);
            connectionAlert.addCommand(getConnectionOkCommand());
            connectionAlert.setCommandListener(this);
            // Like the error alert, this one stays until Ok. Ok returns to the search form.
            connectionAlert.setTimeout(Alert.FOREVER);
        }
        return connectionAlert;
    }

    /**
     * Returns an initiliazed instance of resultForm component.
     * @return the initialized component instance
     */
    public Form getResultForm() {
        if (resultForm == null) {
            resultForm = new Form("FOODSCAN.example: SEARCH RESULTS", new Item[] { getResultItem() });
            resultForm.addCommand(getNextSearchCommand());
            resultForm.addCommand(getResultMenuCommand());
            resultForm.setCommandListener(this);
        }
        return resultForm;
    }

    /**
     * Returns an initiliazed instance of connectionOkCommand component.
     * @return the initialized component instance
     */
    public Command getConnectionOkCommand() {
        if (connectionOkCommand == null) {
            connectionOkCommand = new Command("Ok", Command.OK, 0);
        }
        return connectionOkCommand;
    }

    /**
     * Returns an initiliazed instance of resultItem component.
     * @return the initialized component instance
     */
    public StringItem getResultItem() {
        if (resultItem == null) {
            resultItem = new StringItem("Result", "Server result text");
        }
        return resultItem;
    }

    /**
     * Returns an initiliazed instance of nextSearchCommand component.
     * @return the initialized component instance
     */
    public Command getNextSearchCommand() {
        if (nextSearchCommand == null) {
            nextSearchCommand = new Command("Next Search", Command.OK, 0);
        }
        return nextSearchCommand;
    }

    /**
     * Returns an initiliazed instance of resultMenuCommand component.
     * @return the initialized component instance
     */
    public Command getResultMenuCommand() {
        if (resultMenuCommand == null) {
            resultMenuCommand = new Command("Menu", Command.BACK, 0);
        }
        return resultMenuCommand;
    }

    /**
     * Returns an initiliazed instance of searchImageItem component.
     * @return the initialized component instance
     */
    public ImageItem getSearchImageItem() {
        if (searchImageItem == null) {
            searchImageItem = new ImageItem("", getSearchImage(), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, "<Missing Image>");
        }
        return searchImageItem;
    }

    /**
     * Returns an initiliazed instance of searchField component.
     * @return the initialized component instance
     */
    public TextField getSearchField() {
        if (searchField == null) {
            // The search text is limited to 32 characters, and all of it is sent to the server
            // after encoding.
            searchField = new TextField("Please, input full word or part from package(additive, ingredient etc)", "", 32, TextField.ANY);
        }
        return searchField;
    }

    public Image getSearchImage() {
        if (searchImage == null) {
            try {
                searchImage = Image.createImage("/typingtopimagesmall.png");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return searchImage;
    }

    /**
     * Returns an initiliazed instance of searchingForm component.
     * @return the initialized component instance
     */
    public Form getSearchingForm() {
        if (searchingForm == null) {
            searchingForm = new Form("Searching...", new Item[] { getSearchingImageItem() });
            searchingForm.addCommand(getStopCommand());
            searchingForm.setCommandListener(this);
        }
        return searchingForm;
    }

    /**
     * Returns an initiliazed instance of stopCommand component.
     * @return the initialized component instance
     */
    public Command getStopCommand() {
        if (stopCommand == null) {
            stopCommand = new Command("Stop", Command.STOP, 0);
        }
        return stopCommand;
    }

    /**
     * Returns an initiliazed instance of searchingImageItem component.
     * @return the initialized component instance
     */
    public ImageItem getSearchingImageItem() {
        if (searchingImageItem == null) {
            searchingImageItem = new ImageItem("", getSearchingImage(), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, "<Missing Image>");
        }
        return searchingImageItem;
    }

    public Image getSearchingImage() {
        if (searchingImage == null) {
            try {
                searchingImage = Image.createImage("/searching-small.png");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return searchingImage;
    }

    public Font getFont() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return font;
    }

    public Form getMenuForm() {
        if (menuForm == null) {
            menuForm = new Form("FOODSCAN.example:MENU", new Item[] {getMenuImageItem()});
            menuForm.addCommand(getMenuExitCommand());
            menuForm.addCommand(getMenuSearchCommand());
            menuForm.addCommand(getAboutCommand());
            menuForm.setCommandListener(this);
        }
        return menuForm;
    }

    /**
     * Returns an initiliazed instance of menuImageItem component.
     * @return the initialized component instance
     */
    public ImageItem getMenuImageItem() {
        if (menuImageItem == null) {
            // The menu reuses the search-screen image rather than the main image.
            menuImageItem = new ImageItem("", getSearchImage(), Item.LAYOUT_DEFAULT, "<Missing Image>");
        }
        return menuImageItem;
    }

    /**
     * Returns an initiliazed instance of menuExitCommand component.
     * @return the initialized component instance
     */
    public Command getMenuExitCommand() {
        if (menuExitCommand == null) {
            // Priority 1 ranks Exit after the priority-0 menu commands, because lower numbers come
            // first.
            menuExitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return menuExitCommand;
    }

    /**
     * Returns an initiliazed instance of menuSearchCommand component.
     * @return the initialized component instance
     */
    public Command getMenuSearchCommand() {
        if (menuSearchCommand == null) {
            menuSearchCommand = new Command("Search!", Command.OK, 0);
        }
        return menuSearchCommand;
    }

    /**
     * Returns an initiliazed instance of aboutCommand component.
     * @return the initialized component instance
     */
    public Command getAboutCommand() {
        if (aboutCommand == null) {
            aboutCommand = new Command("About", Command.ITEM, 0);
        }
        return aboutCommand;
    }

    /**
     * Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance
     */
    public Form getAboutForm() {
        if (aboutForm == null) {
            aboutForm = new Form("FOODSCAN.example: ABOUT", new Item[] { getAboutItem() });
            aboutForm.addCommand(getAboutBackCommand());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of aboutItem component.
     * @return the initialized component instance
     */
    public StringItem getAboutItem() {
        if (aboutItem == null) {
            aboutItem = new StringItem("", "Copyright © 2009 by Example Apps Co.\nAll rights reserved.\n\nPlease, Read User Agreement:\nhttp://foodscan.example/ua.html\n\nAbout:\n\nFOODSCAN.example is a FREEWARE wireless program for easy shopping, allowing a consumer to receive complete and latest information about food ingredients (additives, colorants, flavors, etc.), shortlisted on the food packages with side effects they may cause to your health (include experts' opinions, latest research results, list of countries where they are banned etc).\n\nKey advantage of FOODSCAN: on-line database with latest information and news in food industry about additives, colorants, colorants etc.\n\nFOODSCAN client is now available for the major part of modern phones and smartphones, such as.: iPhone, Windows Mobile 6+, Pocket PC, Series 60 and Java phones(j2me).\n\nTeam of experts in nutrition updates FOODSCAN.example every day and monitor all the latest industry news, prohibitions, test results, notifications, warnings about any kind of food components, including additives, ingredients, colorings, flavorings etc.\n\nUsing FOODSCAN.example in shops and supermarkets will let you know the essence of what you are buying and side effects it may cause to your health!\nFor any kind of questions and support information:\nsupport@foodscan.example\n\nFor commercial/ cooperation offers:\noffers@exampleapps.example\n\nFor contacts:\nhttp://foodscan.example/about.html\n\nCompany:\nExample Apps Co. (http://exampleapps.example)\n\n", Item.PLAIN);
        }
        return aboutItem;
    }

    public Command getAboutBackCommand() {
        if (aboutBackCommand == null) {
            aboutBackCommand = new Command("Menu", Command.BACK, 0);
        }
        return aboutBackCommand;
    }


    /**
     * State is reset before the task is scheduled, so an earlier response or stop flag cannot
     * affect this search. The text is read now, so later edits to the field do not change this
     * request.
     */
    public void startRequest() {
        SearchRequest request;
        response = null;
        responseReady = false;
        cancelled = false;
        request = new SearchRequest();
        request.text = getSearchField().getString();
        if (timer == null) {
            timer = new Timer();
        }
        task = new SearchTask(this, request);
        // The task runs on the Timer's thread after 100 ms and starts the network thread from
        // there.
        timer.schedule(task, 100);
    }

    /**
     * This is called on the worker thread that SearchTask started, once per search that no newer
     * search has replaced, whether or not Stop was pressed.
     */
    public void recievedServerResponse(SearchResponse response) {
        if (!cancelled) {
            this.response = response;
            responseReady = true;
            showResponse();
        }
    }

    public Display getDisplay () {
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        // setCurrent with null asks the device to move the application to the background before it
        // ends.
        switchDisplayable (null, null);
        // notifyDestroyed does not call destroyApp, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }

    public void startApp() {
        if (started) {resumeMIDlet();} else {startMIDlet();}
        started = false;
    }

    /**
     * Marks the application as started, so the next startApp calls resumeMIDlet instead of
     * startMIDlet, and the current screen stays.
     */
    public void pauseApp() {
        started = true;
    }

    public void destroyApp(boolean unconditional) {}
}
