/*
 * Runs a mission-based side-scrolling game as a MIDlet whose state lives in static fields shared
 * by every subsystem. The canvas drives it through paint, updateScreen, handleNavigation and
 * handleKeyPress, and screenState picks between the stepped loading screen (1) and the slot-based
 * UI (2). Assets are addressed by index into resourcePaths and loaded lazily by ensure methods;
 * each one subtracts a base to get its own table slot and returns that slot for later draw or play
 * calls. Screens are typed slots: showMenuSlot makes one current, and handleMenuAction routes each
 * chosen action by screen id to the next screen or loading phase. During a mission the level text
 * screen calls updateGame, which moves sprites, particles and effects, eases the camera and starts
 * level scripts; a script's spawn block waits until decrementPendingCount brings its count to
 * zero. Settings, high scores and mission progress are kept in three record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

///{{{ FIELDS
/**
 * Главный класс игры: MIDlet и статические подсистемы (ресурсы, меню,
 * скрипты уровней, частицы, спрайты).
 */
public final class GameUtil extends MIDlet
{
    /**
     * Set by the constructor so that static code such as exitGame can reach the MIDlet's own
     * lifecycle calls.
     */
    public static GameUtil instance;
    /**
     * Stays null until the first startApp, which uses that null to tell a first launch from a
     * resume.
     */
    public static GameCanvas gameCanvas;

    /**
     * 1 while the stepped loader runs and 2 once it is done; paint, updateScreen and both key
     * entry points do nothing for any other value, including the initial 0.
     */
    private static int screenState;
    /**
     * Three blocks of 14 entries per image id: 0 to 13 hold the first four bytes read from the
     * resource (0 until a signature has been read), 14 to 27 the width and 28 to 41 the height.
     */
    private static int[] imageInfo = new int[42];
    /**
     * Decoded images by id; an entry stays null when its resource did not carry one of the two
     * accepted signatures.
     */
    private static Image[] images = new Image[14];
    /**
     * For font f, entry f is -1 once loadFont has run and 0 before, f + 1 is the extra spacing
     * between characters and f + 2 the baseline. Only font 0 exists, so entries 0 to 2 are used.
     */
    private static int[] fontInfo = new int[4];
    private static final Font[] fonts = new Font[1];
    public static short[] pixelBuffer;                  // temp buffer of image colors
    /**
     * applyAlphaMask writes its masked palette here, which leaves the frame set's own palette in
     * frameShorts unchanged.
     */
    public static short[] pixelBufferAlt;               // temp buffer of image colors

    /**
     * 64 steps over a full turn, scaled by 256; sineValue maps an angle in degrees times 256 onto
     * one step, so entry 16 is a quarter turn.
     */
    private static final int[] sineTable = {0, 25, 49, 74, 97, 120, 142, 162, 181, 197, 212, 225, 236, 244, 251, 254, 256, 254, 251, 244, 236, 225, 212, 197, 181, 162, 142, 120, 97, 74, 49, 25,
                                            -1, -26, -50, -75, -98, -121, -143, -163, -182, -198, -213, -226, -237, -245, -252, -255, -256, -255, -252, -245, -237, -226, -213, -198, -182, -163, -143, -121, -98, -75, -50, -26};

    /**
     * Resource index to path. A path with a colon is split into a packed file and a record number
     * for readResourceSlice; one without is read whole. Each ensure method subtracts its own base:
     * images use 0 to 9, sheets 10 to 12, frame sets 13 to 22, tile sets 23 to 30, the font 31,
     * level data 32 to 40 and sounds 41 to 52.
     */
    private static final String[] resourcePaths = {"/a:4", "/a:3", "/b:9", "/b:10", "/a:0", "/a:1", "/a:2", "/b:12", "/b:8", "/b:13", "/b:11", "/gfx/Hatch.png", "/c", "/d:4", "/d:6", "/d:5", "/e", "/d:7", "/f", "/d:3", "/d:1", "/d:0", "/d:2", "/b:3", "/b:4", "/b:6", "/b:5", "/b:7", "/b:2", "/b:1", "/b:0", "", "/g:0", "/g:1", "/g:2", "/g:3", "/g:4", "/g:5", "/g:6", "/g:7", "/g:8", "/b:20", "/b:21", "/b:19", "/b:16", "/b:15", "/b:14", "/b:18", "/b:17", "/b:23", "/b:24", "/b:22", "/b:22"};

    public static String playerName;                            // player's name
    public static boolean musicOn;                              // is sound switched on

    public static boolean vibrationOn;                          // is vibration enabled
    /**
     * Set by nextMission after the last mission and saved with the settings; while true, the main
     * menu shows the row with action 1.
     */
    public static boolean bonusUnlocked;                        // has the bonus been unlocked?

    /**
     * updateCombo matches each row one key at a time, keeping how far each row has got in
     * optionIndexes.
     */
    private static final int[][] comboSequences = {
            {53, 51, 56, 51, 53, 55}, // toggles all levels
            {50, 52, 52, 57, 52, 54}};  // wins the current level
    /**
     * Overlay caption per combo, indexed by activeOption; row 0 also gets On or Off appended.
     */
    private static final String[] levelNames = {"All Levels", "Win Level"};
    /**
     * One flag per toggling combo; flag 0 makes getUnlockedMissionCount report 8.
     */
    private static final boolean[] optionToggles = new boolean[1];
    private static final int[] optionIndexes = new int[2];
    /**
     * activeOption is the combo that fired last; optionFlashTimer is the frames left for its
     * overlay, counted down from 12 by drawComboOverlay.
     */
    private static int activeOption = -1, optionFlashTimer;
    /**
     * Per tile set, two shorts per entry: a value read by getTileValue, then an offset into
     * tileBytes read by getTileIndex.
     */
    private static final short[][] tileData = new short[8][];
    /**
     * Per tile set, the frame index lists that the tileData offsets point into.
     */
    private static final byte[][] tileBytes = new byte[8][];
    /**
     * Three blocks of 10 per frame set: the signature read from the file (0 until a load has read
     * it), the base width and the base height.
     */
    private static final int[] frameInfo = new int[30];
    /**
     * Four shorts per frame: width, height, anchor x and anchor y.
     */
    private static final short[][] frameData = new short[10][];
    /**
     * Per frame set, one palette index per pixel for all frames, stored back to back.
     */
    private static final byte[][] frameBytes = new byte[10][];
    /**
     * Per frame set, the palette that buildPixels maps the pixel bytes through.
     */
    private static final short[][] frameShorts = new short[10][];
    /**
     * Per frame set, where each frame's pixels begin in frameBytes.
     */
    private static final int[][] frameInts = new int[10][];
    /**
     * Gate checked by playSound; loadSettings and toggleMusic keep it equal to musicOn.
     */
    private static boolean soundOn;
    /**
     * 1 once preloadSound has run for a sound slot, so ensureSound loads each slot only once.
     */
    private static final int[] soundLoaded = new int[12];
    private static Sound[] sounds = new Sound[12];
    /**
     * Grid size per sheet slot, read by loadSheet: sheet 0 is one column of two rows, sheet 2 one
     * column of 64 rows.
     */
    public static final int[] sheetRows = {2, 1, 64};
    public static final int[] sheetColumns = {1, 1, 1};
    /**
     * Six blocks of 3 per sheet slot: the header int (0 until read), columns, rows, cell width,
     * cell height and the image id.
     */
    private static final int[] sheetInfo = new int[18];
    private static Random random = new Random();
    /**
     * Gate checked by vibrate; loadSettings sets it from vibrationOn.
     */
    private static boolean vibrateEnabled;

    public static final int[] scoreThresholds = {
            750, // highest
            500,
            250}; // lowest
    public static final String[] defaultNames = {
            "BHM!", // player which has the highest score
            "BHM!",
            "BHM!"}; // player which has the lowest score
    /**
     * Kept in descending order by insertHighScore, with the names in the parallel highScoreNames.
     */
    private static final int[] highScores = new int[3];
    private static final String[] highScoreNames = new String[3];
    /**
     * activeMap is the sheet slot the map tiles are drawn from; mapCols and mapRows give the size
     * of mapData.
     */
    private static int activeMap, mapCols, mapRows;
    /**
     * Row-major map, one tile per byte; 0 marks an empty cell.
     */
    private static byte[] mapData;
    /**
     * Id of the screen shown in menuSlot, which handleMenuAction routes actions by; -1 before the
     * first screen.
     */
    public static int currentScreen = -1;
    /**
     * Slot currently shown, or -1; the draw, update and input dispatchers do nothing while it is
     * -1.
     */
    private static int menuSlot = -1;
    /**
     * Dialogue lines selected by byte 1 of a text op. setTextContent strips an optional leading
     * angle-bracket tag that picks the portrait side and frame, and substitutePlayerName fills in
     * %N.
     */
    private static final String[] dialogLines = {"<l3>Jestem automatem pok\u0142adowym Vinc9 i b\u0119d\u0119 Ci pomaga\u0142 pilotowa\u0107 mecha. \nPoruszasz si\u0119 za pomoc\u0105 klawiszy PRZ\u00d3D/TY\u0141, G\u00d3RA/D\u00d3\u0141 - poruszanie dzia\u0142kiem, AKCJA w\u0142\u0105cza/wy\u0142\u0105cza auto-strzelca.",
            "<l3>Moje czujniki wykry\u0142y szybuj\u0105cy zasobnik. Zestrzel go aby pozyska\u0107 \u0142adunek. Ten zasobnik do\u0142aduje Twoj\u0105 os\u0142on\u0119.",
            "<l3>Potrzebuj\u0119 wi\u0119cej czasu na napraw\u0119 wszystkich uszkodze\u0144. B\u0105d\u017a ostro\u017cny.",
            "<l3>Przed nami zasobnik z dodatkowym uzbrojeniem. Klawisz 3 - wystrza\u0142. Ponowne u\u017cycie wymaga na\u0142adowania.",
            "<l3>Uwaga! Przed nami du\u017ce zgrupowanie jednostek wroga.",
            "<l3>Przed nami zasobnik z zwielokrotniaj\u0105cy szybko\u015b\u0107 dzia\u0142ka. Czas dzia\u0142ania ograniczony.",
            "... Soon", "<l3>System \u0142\u0105czno\u015bci satelitarnej zosta\u0142 uszkodzony...",
            "<r2>Vinc9 Jak wygl\u0105da nasza sytuacja?",
            "<l3>Naprawa uszkodze\u0144 zajmnie par\u0119 godzin. Kontakt z dow\u00f3dztwem niemo\u017cliwy.",
            "<l3>Czujniki wykry\u0142y pole minowe.", "<r2>Ok, mo\u017cesz na mnie liczy\u0107.",
            "<l3>Przed nami zasobnik do\u0142adowuj\u0105cy wszystkie bronie.",
            "<l3>Systemy sprawne. Mo\u017cemy nawi\u0105za\u0107 \u0142\u0105czno\u015b\u0107 z dow\u00f3dztwem.",
            "<r2>Tu %N, melduj\u0119 siln\u0105 aktywno\u015b\u0107 wroga.",
            "<l0>Kadecie %N Twoja misja jest krytyczna dla ca\u0142ej operacji. Kontunuuj.",
            "<l3>Wkraczamy w przemys\u0142owy kwarta\u0142 starego miasta.",
            "<l3>Odebra\u0142em urywany sygna\u0142 pomocy. To mo\u017ce by\u0107 jedna z naszych jednostek.",
            "<r2>Ok, sprawd\u017amy to.", "<l3>Wykry\u0142em wrak mecha. Mam te\u017c odczyt wskazuj\u0105cy na ...",
            "<r2>To pu\u0142apka!", "<l3>Przed nami kolejny zasobnik z broni\u0105. Wyb\u00f3r broni - 1.",
            "<l3>Uwaga! Ta stara odlewnia to baza nieprzyjaciela!",
            "<r2>Vinc9, czy uda\u0142o Ci si\u0119 skontaktowa\u0107 z naszym agentem w mie\u015bcie?",
            "<l3>Ponawiam pr\u00f3by ale kto\u015b zag\u0142usza sygna\u0142.",
            "<l3>Uwaga! Przed nami silnie umocniony posterunek wroga.",
            "<l3>Przed nami zasobnik z generatorem pola si\u0142owego.",
            "<l3>Uda\u0142o mi si\u0119 przechwyci\u0107 nast\u0119puj\u0105c\u0105 wiadomo\u015b\u0107:",
            "<l1>... $%cc/ ... og\u0142aszam czerwony kod ... #@.. 0 ...",
            "<r2>Czerwony kod! Miasto jest w stanie rebelii!",
            "<l3>Uwaga! Nieprzyjaciel skoncentrowa\u0142 si\u0142y przy mo\u015bcie na drug\u0105 wysp\u0119!",
            "<l0>Kadecie %N, z naszych informacji wynika, \u017ce jeste\u015b niedaleko od lokalnego centrum \u0142\u0105czno\u015bci. Wykorzystaj to do skontaktowania si\u0119 z naszym agentem.",
            "<r2>Zrozumia\u0142em. Jak tylko osi\u0105gniemy cel pod\u0142\u0105czymy si\u0119 do nadajnika.",
            "<r2>Widz\u0119 centrum \u0142\u0105czno\u015bci, ale chyba robi si\u0119 gor\u0105co...",
            "<l3>Dobra robota %N. W\u0142amuje si\u0119 do systemu...",
            "<l1> ... tu agentka Vans, og\u0142aszam czerwony kod dla planety Fetto ...",
            "<r2>Tu kadet Korpusu %N czy mnie s\u0142yszysz agentko Vans?",
            "<l1>Uwa\u017cajcie, miasto opanowa\u0142y nieznane si\u0142y zbrojne. . Wzywam wszystkie sprzymierzone si\u0142y do interwencji. Laboratorium w ... #$# d .'/ ...",
            "<r2>Ruszajmy, nie ma czasu do stracenia!", "<r2>I droga wolna!", "<l3>Przed nami druga wyspa...",
            "<r2>Nie\u017ale nas przywitali...", "<l3>Uwaga! To dopiero pocz\u0105tek!",
            "<r2>Miasto nie wygl\u0105da najlepiej...",
            "<l1>%N w\u0142ama\u0142am si\u0119 do systemu - przed Wami zasadzka!",
            "<r2>Ok, b\u0119dziemy ostro\u017cni.", "<l3>Uwaga! Przed nami umocniony posterunek wroga.",
            "<l3>Zbli\u017camy si\u0119 do ko\u0144ca mostu. Wykrywam bardzo du\u017c\u0105 liczb\u0119 jednostek wroga.",
            "<r2>Czyli jak zwykle...",
            "<l1>%N rebelianci wys\u0142ali elitarne jednostki ci\u0119\u017ckiego kommando!",
            "<r2>A jednak co\u015b nowego...",
            "<l1>%N kierujcie si\u0119 na kompleks energetyczny. Tam si\u0119 spotkamy.", "<r2>No problemo!",
            "<l3>Moje czujniki wykrywaj\u0105 coraz wi\u0119cej jednostek wroga... to ju\u017c koniec...",
            "<l3>Z moich analiz wynika, ze niezbyt skutecznie operujesz dzia\u0142kiem, sugeruj\u0119 ...",
            "<r2>Wrrrr!", "<l3>Jak tak dalej p\u00f3jdzie to nigdzie nie dotrzemy. Czy mog\u0142by\u015b...",
            "<r2>Tak, m\u00f3g\u0142bym. Przesta\u0144 wreszcie gdera\u0107.",
            "<l3>Wsz\u0119dzie miny... miny i czo\u0142gi...",
            "<r2>Co jest Vinc, obwody Ci puszczaj\u0105? He, he, he ...",
            "<l1>Dobrze, \u017ce jeste\u015bcie. Zabieram si\u0119 z Wami.",
            "<r2>Vincs - prosz\u0119 rozwin\u0105\u0107 dywanik...",
            "<l3>Oczywi\u015bcie, a czy m\u00f3wi\u0142em mo\u017ce, \u017ce jeste\u015bmy prawie otoczeni?",
            "<l1>Jeste\u015bmy prawie na miejscu. Za tym reaktorem jest laboratorium.",
            "<l0>Kadecie %N wystrzelili\u015bmy w Wasz\u0105 stron\u0119 zasobniki.\nPowodzenia!",
            "<l3>A mia\u0142o by\u0107 tak pi\u0119knie...", "<r2>Znowu zaczyna. Co za automat.",
            "<r2>Uff, ma\u0142o brakowa\u0142o!",
            "<l0>%N nie jest ju\u017c kadetem. W\u0142a\u015bnie awansowa\u0142 za wzorowo przeprowadzon\u0105 operacj\u0119.",
            "<l0>%N nie jest ju\u017c kadetem. W\u0142a\u015bnie awansowa\u0142 za wzorowo przeprowadzon\u0105 operacj\u0119.",
            "<l3>Czy nikt nie widzi, \u017ce jestem nadpalony?",
            "<l1>Ca\u0142e szcz\u0119\u015bcie, \u017ce projekt HUMANO nie dosta\u0142 si\u0119 w r\u0119ce terroryst\u00f3w.",
            "<l0>Spotkamy si\u0119 w bazie, nowe zadania ju\u017c czekaj\u0105.", "<r2>Tak jest!",
            "<l3>Niech kto\u015b co\u015b zrobi, zaczynam si\u0119 tli\u0107...!"};
    /**
     * Briefing for each mission index 0 to 8, shown by openMissionBriefing after %N is filled in.
     */
    public static final String[] missionTexts = {"Kadecie %N! Zadaniem jest dotarcie do tajnego laboratorium w mie\u015bcie.",
            "Brak \u0142\u0105czno\u015bci ...",
            "Przedosta\u0144 si\u0119 do pierwszego mostu prowadz\u0105cego do miasta Fetto.",
            "Przedosta\u0144 si\u0119 do miasta - tam powinien dzia\u0142a\u0107 nasz agent. Skontaktuj si\u0119 z nim.",
            "Zneutralizuj jednostki rebeliant\u00f3w i nawi\u0105\u017c kontakt z naszym agentem.",
            "Dobra robota kadecie %N. Teraz przedosta\u0144 si\u0119 do 2 kwarta\u0142u miasta.",
            "Z uwagi na krytyczn\u0105 sytuacj\u0119 dow\u00f3dztwo postanowi\u0142o wys\u0142a\u0107 dodatkowe si\u0142y zbrojne. \nKontynuuj misj\u0119 kadecie %N.",
            "Sensory wskazuj\u0105 na pot\u0119\u017cn\u0105 koncentracj\u0119 si\u0142 zbrojnych na ostatnim mo\u015bcie.\nZalecana ostro\u017cno\u015b\u0107 kadecie %N.",
            "Nasze oddzia\u0142y szturmuj\u0105 pozosta\u0142e cze\u015bci miasta. Za wszelk\u0105 cen\u0119 przejmijcie kontrol\u0119 nad laboratorium."};
    /**
     * Per script, its trigger position in map columns; getScriptThreshold scales it to world
     * units. Scripts start in array order.
     */
    private static int[] scriptOrder;
    /**
     * Each byte is an index into scriptOps, executed in order.
     */
    private static byte[][] scriptBodies;
    /**
     * Op records shared by all script bodies: byte 0 is the type (0 text, 1 spawn block, 2
     * complete mission) and the rest is its data.
     */
    private static byte[][] scriptOps;
    /**
     * scriptIndex is the next script to trigger, scriptId the one running or -1, scriptPos its
     * position in its body, and pendingCount the spawns the current block still waits for.
     */
    private static int scriptIndex, scriptId, scriptPos, pendingCount;
    /**
     * Background image id for each mission index, read by loadArea.
     */
    private static final int[] levelBackgrounds = {4, 4, 4, 5, 6, 5, 6, 5, 6};
    /**
     * Size of the loaded level map in tiles; bgCols also bounds the camera and the scroll range.
     */
    public static int bgCols, bgRows;
    /**
     * Level map bytes from loadAreaData, handed to setMap; null after unloadArea.
     */
    public static byte[] bgData;
    public static int bgImage;
    /**
     * Type of each of the 8 UI slots: 0 free, 1 menu, 2 message, 3 list, 4 scroll text, 5 text
     * input, 6 level text screen. Each type keeps its data in the shared static fields below, so
     * all slots of one type read and write the same fields.
     */
    private static final int[] slotStates = new int[8];
    /**
     * Image drawn full screen by drawMenuScreen.
     */
    private static int menuBackground;
    /**
     * Soft-key labels and actions, index 0 for the left key and 1 for the right; a null label is
     * not drawn and an action of -1 does nothing.
     */
    private static String[] menuLabels = new String[2];
    private static int[] menuActions = new int[2];
    /**
     * stateCounter goes up on every openMessageScreen so handleMessageInput can tell whether a
     * nested handler opened a new screen; rootSlot is the menu slot drawn behind the message.
     */
    private static int stateCounter, rootSlot = -1;
    /**
     * Title drawn at the top of the message screen.
     */
    private static String messageText;
    /**
     * Inner slot shown inside the message screen, or -1.
     */
    private static int subSlot = -1;
    /**
     * Wrapped lines of the dialogue being shown, or null while the level plays.
     */
    private static String[] textLines;
    /**
     * lineIndex and charIndex give the typing position; iconIndex is the portrait frame (-1 for
     * none); portraitAnchor is 4 for a left portrait and 8 for a right one.
     */
    private static int lineIndex, charIndex, scrollStart, iconIndex, portraitAnchor;
    /**
     * Labels and their action values; the length of listValues also sets the number of rows.
     */
    private static String[] listItems;
    private static int[] listValues;
    /**
     * selectedIndex is the highlighted row and listTop the first of up to 4 visible rows; the rest
     * is the list's screen rectangle.
     */
    private static int selectedIndex, listTop, listX, listY, listWidth, listHeight;
    /**
     * textX to textHeight are the scroll text area; clipY and clipHeight the part actually drawn
     * into, narrower when arrows are needed.
     */
    private static int textX, textY, textWidth, textHeight, clipY, clipHeight;
    /**
     * Shown on the left soft key once the text is scrolled to the end; footerAction runs when that
     * key is pressed there.
     */
    private static String footerLabel;
    private static int footerAction;
    /**
     * Source text of the scroll slot, wrapped into wrappedLines by setScrollArea.
     */
    private static String scrollText;
    private static String[] wrappedLines;
    /**
     * Both in 1/256 pixel; maxScroll is negative when the text fits.
     */
    private static int scrollPos, maxScroll;
    /**
     * Multi-tap letters per digit key 0 to 9, cycled by insertKeyLetter.
     */
    private static final String[] keyLetters = {" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    /**
     * Upper bound on the input length, checked at each append.
     */
    private static int maxLength;
    private static StringBuffer inputBuffer;
    /**
     * caretPos indexes inputBuffer; pressCount counts updates since the last digit key; blinkTick
     * drives the caret blink; nextAction is run by the left soft key.
     */
    private static int caretPos, pressCount, blinkTick, nextAction;
    /**
     * Top-left corner of the text line and the field size, set by setInputField.
     */
    private static int textOffsetX, textOffsetY, fieldWidth, fieldHeight;
    /**
     * shotCount counts type-0 spawns and hitCount counts countHit calls; getHitRatio gives the
     * percentage of hits.
     */
    private static int particleCount, shotCount, hitCount;
    /**
     * Preallocated pool; the first particleCount entries are the live ones.
     */
    private static Sprite[] particles;
    /**
     * Up to 8 one-shot effects; an effectTypes entry of -1 means free.
     */
    private static int[] effectTypes, effectX, effectY, effectFrames;
    /**
     * In world units, 256 per map column, which scaleX turns into 24 pixels; easeCamera moves
     * cameraX toward targetCameraX.
     */
    private static int cameraX, targetCameraX;
    /**
     * Label for each main menu row; mainMenuOrder gives the action value of each row.
     */
    private static final String[] mainMenuLabels = {"Wznów", "Nowa gra", "Gadżety", "Wyniki", "Opcje", "Pomoc", "O programie", "Wyjście"};
    /**
     * Action value per row of mainMenuLabels: 0 resumes, 1 opens the bonus screen, 2 starts a new
     * game, and 3 to 7 follow the screen 1 branch of handleMenuAction.
     */
    private static final int[] mainMenuOrder = {0, 2, 1, 3, 4, 5, 6, 7};

    /**
     * Action values of the two options rows, handled by the screen 2 branch of handleMenuAction.
     */
    private static final int[] optionMenuIds = {10, 11};
    /**
     * pendingScreen is where the name screen returns after saving; the other three are the list
     * and input slots of the open menus.
     */
    private static int pendingScreen, mainMenuSlot, optionsSlot, nameSlot;

    private static int menuFocus;         // top row of the main menu list, restored on return

    /**
     * missionOutcome is the status passed to openResultScreen, 0 for success. gamePhase is 0 idle,
     * 1 briefing, 2 playing and 3 summary; openCurrentScreen resumes by it.
     */
    private static int missionOutcome, gamePhase;
    public static int missionIndex;         // current mission index
    /**
     * How many missions beyond the first mission select offers; saved by writeProgress and capped
     * at 8 by completeMission.
     */
    private static int unlockedMissions;
    /**
     * Reset by startMission, so it adds up over one mission.
     */
    private static int score;
    /**
     * Created anew by initMission for each mission; drawn, updated and given keys through the
     * level screen.
     */
    public static Sprite player;
    /**
     * Copy of cameraX taken while no script runs; getScrollRight adds the screen width to it.
     */
    private static int scrollLeft;
    /**
     * Text screen slot of the running level; scripts put their dialogue into it.
     */
    public static int levelSlot;
    /**
     * Bar colour, full charge (each recharging update adds 83) and activation sound resource for
     * each of the 4 holo slots.
     */
    private static final int[] holoColors = {0xFF3119, 0xFFF000, 0xA5A5FF, 0x00FFFF};
    private static final int[] holoDurations = {10000, 10000, 10000, 10000};
    private static final int[] holoSounds = {49, 50, 51, 52};
    /**
     * Selected holo slot, or -1 while none has been started.
     */
    private static int activeHolo;
    /**
     * holoActive marks slots made available by startHolo; holoState is 0 for ready and 1 for
     * recharging; holoTimer is the current charge.
     */
    private static boolean[] holoActive;
    private static int[] holoState;
    private static int[] holoTimer;
    /**
     * Animation frame of the active holo, advanced on each draw.
     */
    private static int holoFrame;
    /**
     * Live sprites with null gaps; addSprite fills the first gap and doubles the array when none
     * is left.
     */
    private static Sprite[] activeSprites;

    public GameUtil() {
        instance = this;
    }

    public final void startApp() {
        if (GameUtil.gameCanvas == null) {
            // Runs loading step 0 and sets screenState to 1 before the canvas loop starts, so the
            // first frame already shows the loading screen.
            startLoading(0);
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startLoop();
        } else {
            // Showing the canvas that is still current would queue its hideNotify, which pauses
            // the loop again after the resume.
            if (Display.getDisplay(this).getCurrent() != gameCanvas) {
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
            gameCanvas.resumeLoop();
        }
    }

    public final void pauseApp() {
        if (gameCanvas != null) {
            // Before the first startApp there is no canvas to pause.
            gameCanvas.pause();
        }
    }

    public static final void exitGame() {
        // destroyApp stops the loop and saves progress before the MIDlet reports itself destroyed.
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.stopLoop();
        }
        // Progress is written whether the exit is unconditional or not.
        saveProgress();
    }

    ///}}}

    ///{{{ GLOBAL PUBLIC METHODS

    public static final int getScreenState() {
        return screenState;
    }

    public static final void setScreenState(int s) {
        screenState = s;
    }

    public static final void openNewGame() {
        // A name is asked for first; openNameScreen(7) makes the name screen call openNewGame
        // again once a name is saved. With any mission unlocked the player picks one, otherwise
        // mission 0 starts.
        if (hasPlayerName()) {
            if (getUnlockedMissionCount() > 0) {
                openMissionSelect();
            } else {
                startMission(0);
            }
        } else {
            openNameScreen(7);
        }
    }

    /**
     * Главный метод рисования.
     *
     * @param g графическая среда
     */
    public static final void paint(Graphics g) {
        paintByState(g, getScreenState());
        // The combo overlay is drawn after the screen, so it covers it.
        drawComboOverlay(g);
    }

    public static final void paintByState(Graphics g, int state) {
        switch (state) {
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawActiveSlot(g);
                break;
            default:
                break;
        }
    }

    public static final void handleNavigation(int keyCode) {
        if (getScreenState() == 2) {
            // Every key is fed to the combo matcher first and is still forwarded to the slot, so
            // combo keys also act on the screen.
            updateCombo(keyCode);
            forwardSlotKey(keyCode);
        }
    }

    /**
     * Главный метод обновления игрового состояния.
     */
    public static final void updateScreen() {
        switch (getScreenState()) {
            case 1:
                updateLoading();
                break;
            case 2:
                updateActiveSlot();
                break;
            default:
                break;
        }
    }

    public static final void handleKeyPress(int softKey) {
        if (getScreenState() == 2) {
            // Soft keys reach the UI only once loading has finished.
            dispatchSlotInput(softKey);
        }
    }

    public static final void saveProgress() {
        // Removes record 1 and then the whole store, ignoring any failure such as a missing store.
        // When both deletions succeed, the record added below is the first in a new store and gets
        // id 1, the id loadProgress reads.
        try {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("SaveGameStore", false);
                rs.deleteRecord(1);
                rs.closeRecordStore();
            } catch (Exception e) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e1) {
                }
            }
            RecordStore.deleteRecordStore("SaveGameStore");
        } catch (Exception e) {
        }

        // canSave returns true, so this part runs on every save.
        if (canSave()) {
            RecordStore rs = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                // The byte layout is whatever writeProgress writes; readProgress must read it back
                // in the same order.
                writeProgress(out);
                out.close();
                byte[] buf = bytes.toByteArray();

                rs = RecordStore.openRecordStore("SaveGameStore", true);
                rs.addRecord(buf, 0, buf.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ee) {
                }
            }
        }
    }

    public static final void loadProgress() {
        RecordStore rs = null;
        try {
            // A missing store or record throws, which leaves unlockedMissions as it was.
            rs = RecordStore.openRecordStore("SaveGameStore", false);
            byte[] buf = rs.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
            readProgress(in);
            in.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ee) {
            }
        }
    }

    ///}}}

    ///{{{ GLOBAL PRIVATE METHODS

    public static final int[] fillArray(int[] arr, int value) {
        // Fills from the last index down and returns the same array, so a call can be assigned
        // directly as initEffects does.
        for (int i = arr.length; --i >= 0;) {
            arr[i] = value;
        }

        return arr;
    }

    // Rethrows any throwable without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Callers write throw rethrow(e) so the compiler sees the path end; the unchecked cast
        // lets a checked exception pass through undeclared.
        throw (T) thrown;
    }

    ///}}}

    ///{{{ IMAGES

    private static final void loadImageSlot(int id, byte[] data, int offset, int length) {
        // Stores the size in the width and height blocks of imageInfo, so later size queries need
        // no Image.
        images[id] = createImage(data, offset, length);
        imageInfo[14 + id] = images[id].getWidth();
        imageInfo[28 + id] = images[id].getHeight();
    }

    private static final void loadImageData(int l, int r) {
        try {
            // The first four bytes go into imageInfo[l] as a signature; that entry then stays
            // non-zero even for an unknown signature, so ensureImageHeader does not try again.
            InputStream dis = openResourceStream(r);
            // PNG or JPEG signature
            if ((imageInfo[0 + l] = readInt32(dis)) == -1991225785 || imageInfo[0 + l] == 0xFFD8FFE0) {
                // The stream has already used up four bytes, so the resource is read again whole
                // before decoding.
                dis.close();
                byte buf[] = readResourceBytes(r);
                loadImageSlot(l, buf, 0, buf.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Загружает образ idx и возвращает его индекс.
     *
     * @param idx индекс ресурса
     */
    public static final int ensureImageLoaded(int idx) {
        // Unlike ensureImageHeader, this reads and decodes the resource on every call.
        int l = idx;

        loadImageData(l, idx);

        return l;
    }

    /**
     * Возвращает ширину образа.
     *
     * @param id индекс образа
     */
    public static final int getImageWidth(int id) {
        // Filled by loadImageSlot; 0 for an image that was never decoded.
        return imageInfo[14 + id];
    }

    /**
     * Возвращает высоту образа.
     *
     * @param id индекс образа
     */
    public static final int getImageHeight(int id) {
        return imageInfo[28 + id];
    }

    /**
     * Возвращает созданный образ по его индексу.
     *
     * @param ix индекс образа
     */
    public static final Image getImage(int ix) {
        return images[ix];
    }

    /**
     * Рисует образ idx на графической среде g. Для загруженных PNG/JPEG
     * вызывается Graphics.drawImage(), иначе drawImageRegion.
     *
     * @param idx индекс образа
     * @param g графическая среда
     * @param x, y координаты
     * @param anchor anchor point
     */
    public static final void drawImage(int idx, Graphics g, int x, int y, int anchor) {
        // -1 also counts as drawable here; any other signature falls through to drawImageRegion,
        // which draws only for the same three values.
        if (imageInfo[0 + idx] == -1991225785 || imageInfo[0 + idx] == 0xFFD8FFE0 || imageInfo[0 + idx] == -1) {
            g.drawImage(getImage(idx), x, y, anchor);
        } else {
            drawImageRegion(idx, g, 0, 0, imageInfo[14 + idx], imageInfo[28 + idx], 0, x, y, anchor);
        }
    }

    /**
     * Рисует прямоугольную область образа. Область задается левым верхним углом
     * (srcX, srcY), шириной и высотой и помещается на экран в (destX, destY).
     *
     * @param idx индекс образа
     * @param g графическая среда
     * @param srcX, srcY смещение области
     * @param width, height размер области
     * @param transform не используется
     * @param destX, destY координаты на экране
     * @param anchor anchor point
     */
    public static final void drawImageRegion(int idx, Graphics g, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        // Anchor offsets use the whole image's size, not width and height.
        if ((anchor & Graphics.RIGHT) != 0) {
            // destX and destY become the top-left corner of the region before clipping.
            destX -= imageInfo[14 + idx];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            destX -= imageInfo[14 + idx] >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            destY -= imageInfo[28 + idx];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            destY -= imageInfo[28 + idx] >> 1;
        }

        // Other signature values draw nothing.
        if (imageInfo[0 + idx] == -1 || imageInfo[0 + idx] == -1991225785 || imageInfo[0 + idx] == 0xFFD8FFE0) {
            drawClippedImage(g, getImage(idx), srcX, srcY, width, height, destX, destY);
        }
    }

    /**
     * Возвращает индекс образа и загружает его, если он еще не загружен.
     *
     * @param idx индекс ресурса
     */
    public static final int ensureImageHeader(int idx) {
        int l = idx;

        // 0 means no signature has been read for this id yet.
        if (imageInfo[0 + l] == 0) {
            loadImageData(l, idx);
        }

        return l;
    }
    ///}}}

    ///{{{ ALPHA BLENDING
    /**
     * Рисует буфер пикселей формата 4444 ARGB через nokia.ui.DirectGraphics с
     * заданным преобразованием.
     *
     * @param g графическая среда
     * @param pixels массив пикселей
     * @param isModified не используется
     * @param offset смещение в массиве
     * @param scanlen длина строки
     * @param x, y координаты
     * @param w, h размер
     * @param transform преобразование
     */
    public static final void drawPixels(Graphics g, short[]
            pixels, boolean isModified, int offset, int scanlen, int x, int y, int w, int h,
                                         int transform) {
        // The pixels are 16-bit ARGB with 4 bits per channel; the transform code is turned into
        // DirectGraphics flags first.
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, offset, scanlen, x, y, w, h, getTransformFlags(transform), 4444);
    }

    /**
     * Рисует прямоугольную часть образа на g в координатах destX,destY,
     * ограничивая ее текущим clip.
     *
     * @param g Graphics to draw on it.
     * @param img Image для рисования.
     * @param srcX,srcY Смещение для выбранного изображения.
     * @param w,h Ширина и высота выбранного образа.
     * @param destX,destY Координаты для рисования на g.
     */
    public static final void drawClippedImage(Graphics g, Image img, int srcX, int srcY, int w, int h, int destX, int destY) {
        // Saves the clip, narrows it to the destination box, draws the whole image shifted so the
        // region lands there, then restores the clip. Example: srcX 24 and destX 10 draw the image
        // at x -14, so source column 24 appears at x 10.
        int clpX = g.getClipX();
        int clpY = g.getClipY();
        int clpWidth = g.getClipWidth();
        int clpHeight = g.getClipHeight();

        g.clipRect(destX, destY, w, h);

        // Skips the draw when the box lies outside the old clip; boxes that only touch its edge
        // still draw.
        if (destX + w >= clpX && destX <= clpX + clpWidth && destY + h >= clpY && destY <= clpY + clpHeight) {
            g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the caller's clip exactly, undoing the clipRect above.
        g.setClip(clpX, clpY, clpWidth, clpHeight);
    }

    ///}}}

    ///{{{ RECTANGLE FILLING

    public static final void fillRect(Graphics g, int x, int y, int width, int height, int c) {
        g.setColor(c);
        g.fillRect(x, y, width, height);
    }

    public static final void fillPolygonRect(Graphics g, int x, int y, int width, int height, int c) {
        // Passes an ARGB colour through DirectGraphics, so its alpha takes effect; drawTextScreen
        // uses this for the half-transparent dialogue box.
        DirectUtils.getDirectGraphics(g).fillPolygon((new int[] {x, x + width, x + width, x}), 0,
                                                     (new int[] {y, y, y + height, y + height}), 0, 4, c);
    }

    ///}}}

    ///{{{ FONTS

    public static final void loadFont(int l, int face, int style, int size) {
        // fontInfo[l] = -1 below marks the font as ready for the width and draw helpers.
        fonts[l] = Font.getFont(face, style, size);
        // Width of two spaces less twice the width of one space: the extra pixels the font adds
        // between characters.
        fontInfo[1 + l] = fonts[l].stringWidth("  ") -
                          2 * fonts[l].charWidth(' ');
        fontInfo[0 + l] = -1;
        fontInfo[2 + l] = fonts[l].getBaselinePosition();
    }

    /**
     * When the resource opens it is only closed; only a null stream makes loadDefaultStrings
     * create the font.
     */
    private static final void ensureResource(int l, int offset) {
        try {
            InputStream is;
            if ((is = openResourceStream(offset)) != null) {
                is.close();
            } else {
                loadDefaultStrings(l, offset);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Возвращает ширину строки в пикселях, если шрифт загружен. Иначе 0.
     *
     * @param f ID Шрифт.
     * @param str String, относящееся к ширине.
     */
    public static final int stringWidth(int f, String str) {
        // Returning 0 for an unready font keeps width code away from a font that was never
        // created.
        return fontInfo[0 + f] == -1 ? fonts[f].stringWidth(str) : 0;
    }

    /**
     * Возвращает ширину символа, если шрифт загружен. Иначе 0.
     *
     * @param f ID Шрифт.
     * @param ch символ
     */
    public static final int charWidth(int f, char ch) {
        return fontInfo[0 + f] == -1 ? fonts[f].charWidth(ch) : 0;
    }

    /**
     * Возвращает высоту Шрифта, если он был загружен. В другом случае, 0.
     *
     * @param f ID Шрифт.
     */
    public static final int getFontHeight(int f) {
        return fontInfo[0 + f] == -1 ? fonts[f].getHeight() : 0;
    }

    /**
     * Возвращает значение расстояния между символами условленого Шрифта.
     *
     * @param f Шрифт ID.
     */
    public static final int getFontSpacing(int f) {
        return fontInfo[1 + f];
    }

    /**
     * Возвращает базовую позицию шрифта f.
     *
     * @param f Шрифт ID.
     */
    public static final int getFontBaseline(int f) {
        return fontInfo[2 + f];
    }

    /**
     * Рисует строку на g в точке x,y с указанным анкером.
     *
     * @param f Шрифт id.
     * @param g graphic.
     * @param str String для рисования.
     * @param x,y координаты.
     * @param anchor anchor point
     */
    public static final void drawText(int f, Graphics g, String str, int x, int y, int anchor) {
        // An unready font draws nothing.
        if (fontInfo[0 + f] == -1) {
            // VCENTER is not accepted by drawString; convert it to TOP:
            if ((anchor & Graphics.VCENTER) != 0) {
                // Example: a 14-pixel font moves y up by 7, so the text is centred on the given y.
                y -= getFontHeight(f) >> 1;
                anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            }

            g.setFont(fonts[f]);
            g.drawString(str, x, y, anchor);
        }
    }

    public static final int ensureFont(int l) {
        // Resource 31 is the only font resource, giving font slot 0.
        int offset = l - 31;

        if (fontInfo[0 + offset] == 0) {
            ensureResource(offset, l);
        }

        return offset;
    }
    ///}}}

    ///{{{ IMAGE READING

    /**
     * Возвращает 32-битный целый (big-endian).
     *
     * @param is поток для чтения.
     */
    public static final int readInt32(InputStream is) {
        try {
            // Big-endian; masking each read with 255 turns an end-of-stream -1 into 255 rather
            // than stopping.
            return ((is.read() & 255) << 24) | ((is.read() & 255) << 16) | ((is.read() & 255) << 8) | (is.read() & 255);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Возвращает созданный образ из массива байтов.
     *
     * @param data.
     * @param offset.
     * @param length.
     */
    public static final Image createImage(byte data[], int offset, int length) {
        return Image.createImage(data, offset, length);
    }
    ///}}}

    ///{{{ COLOR AND PIXEL ARRAY MANIPULATION

    /**
     * Читает массив short с предшествующей длиной.
     *
     * @param is поток, откуда массив читается.
     */
    public static final short[] readShortArray(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);
            // The length prefix is an unsigned 16-bit count; the entries themselves are signed.
            short[] array = new short[dis.readUnsignedShort()];

            for (int i = 0; i < array.length; i++) {
                array[i] = dis.readShort();
            }

            return array;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Заполняет буфер idx размером w*h цветами палитры data по 8-битным
     * индексам пикселей pix.
     *
     * @param dst буфер результата.
     * @param palette палитра.
     * @param pix индексы пикселей.
     * @param offset смещение в pix.
     * @param w ширина.
     * @param h высота.
     */
    public static final void buildPixels(short[] dst, short[] palette, byte pix[], int offset, int w, int h) {
        // Copies w * h entries in one pass, since the rows of the block are contiguous.
        fillPixelRow(dst, palette, pix, offset, w * h);
    }

    private static final void fillPixelRow(short[] dst, short[] palette, byte pix[], int offset, int count) {
        // Both indices start one past the end and move down together, so pixel k lands at dst[k]
        // from pix[offset + k]. Example: count 10 fills 9 to 2 in the first pass and 1 and 0 in
        // the second, where the next index, -1, throws. An index outside either array, including a
        // dst or pix that is too short, ends the copy early without error.
        offset += count;
        // Unrolled backwards copy; ends when the index goes below zero.
        try {
            while (true) {
                dst[--count] = palette[pix[--offset] & 255];
                dst[--count] = palette[pix[--offset] & 255];
                dst[--count] = palette[pix[--offset] & 255];
                dst[--count] = palette[pix[--offset] & 255];
                dst[--count] = palette[pix[--offset] & 255];
                dst[--count] = palette[pix[--offset] & 255];
                dst[--count] = palette[pix[--offset] & 255];
                dst[--count] = palette[pix[--offset] & 255];
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
        }
    }

    /**
     * Переводит тип преобразования образа во флаги DirectGraphics.
     *
     * @param transform.
     */
    public static final int getTransformFlags(int transform) {
        // Maps transform codes 1 to 7 to the flag values DirectGraphics expects; 0 and any other
        // code return 0.
        switch (transform) {
            case 1:
                return 8372;
            case 2:
                return 8192;
            case 3:
                return 180;
            case 4:
                return 16474;
            case 5:
                return 270;
            case 6:
                return 90;
            case 7:
                return 16654;
        }

        return 0;
    }

    public static final void ensurePixelBuffer(int x) {
        // Only grows; a buffer that is already big enough is reused, and its entries past the
        // requested length keep old data.
        if (GameUtil.pixelBuffer == null || GameUtil.pixelBuffer.length < x) {
            GameUtil.pixelBuffer = null;
            GameUtil.pixelBuffer = new short[x];
        }
    }

    public static final void ensurePixelBufferAlt(int x) {
        // Same growth rule as ensurePixelBuffer.
        if (GameUtil.pixelBufferAlt == null || GameUtil.pixelBufferAlt.length < x) {
            GameUtil.pixelBufferAlt = null;
            GameUtil.pixelBufferAlt = new short[x];
        }
    }

    private static final short[] applyAlphaMask(short dst[], int transform) {
        // Bit 0x4000 of transform asks for the mask; the result goes into pixelBufferAlt, so the
        // palette passed in is left unchanged.
        if ((transform & 0x4000) != 0) {
            ensurePixelBufferAlt(dst.length);

            for (int i = dst.length; --i >= 0;) {
                // Fully transparent entries (alpha nibble 0) are copied as they are.
                if (((dst[i] & 0xF000)) == 0x0) {
                    pixelBufferAlt[i] = dst[i];
                } else {
                    // ORs 0x0bbb into the three colour nibbles; example: 0xF123 becomes 0xFBBB.
                    pixelBufferAlt[i] = (short) (((dst[i] & 0xFFFF)) | 0x0bbb);
                }
            }

            return pixelBufferAlt;
        } else {
            return dst;
        }
    }

    public static final void drawPixelBlock(Graphics g, int x, int y, int w, int h, byte[] input, int offset, short[] palette, int transform, int param) {
        // A block is skipped only when both sides are 0.
        if (w != 0 || h != 0) {
            ensurePixelBuffer(w * h);
            // The palette is masked first, then each pixel byte is looked up in it, giving w * h
            // colours in pixelBuffer.
            buildPixels(pixelBuffer, applyAlphaMask(palette, transform), input, offset, w, h);
            drawPixels(g, pixelBuffer, true, 0, w, x, y, w, h, transform);
        }
    }

    ///}}}

    ///{{{ SOME TRIGONOMETRY (for fixed point)

    /**
     * Возвращает синус, умноженный на 256.
     *
     * @param val Angle, в degree * 256.
     */
    public static final int sineValue(int val) {
        // Converts the angle to one of 64 steps: 90 degrees is 23040, and 23040 * 64 / 92160 = 16,
        // whose entry is 256. wrapIndex folds negative and large angles, so -23040 gives step 48,
        // whose entry is -256.
        return sineTable[wrapIndex(val * 64 / 92160 /* 256 * 360*/, 0, 64)];
    }

    /**
     * Возвращает косинус, умноженный на 256.
     *
     * @param val Angle, в degree * 256.
     */
    public static final int cosValue(int val) {
        // Moves the angle a quarter turn forward, so cosValue(0) reads step 16, whose entry is
        // 256.
        return sineValue(val + 92160 / 4 /* 256 * 90*/);
    }

    ///}}}

    ///{{{ RESOURCE READING (JAR)

    private static final InputStream openResource(String name) {
        // Names start with a slash, so they are looked up from the root of the JAR.
        return resourcePaths.getClass().getResourceAsStream(name);
    }

    private static final byte[] readResourceSlice(String name, int index) throws IOException {
        DataInputStream dis = new DataInputStream(openResource(name));
        // A packed file starts with a table of 4 bytes per record: an unsigned 16-bit offset from
        // the file start, then the length.
        dis.skip(index << 2);

        int offset = dis.readUnsignedShort();
        int length = dis.readUnsignedShort();
        // Four table bytes were just read, so the rest of the way to the record is offset minus
        // index * 4 minus 4. Example: record 2 at offset 40 skips 8, reads 4, then skips 28 to
        // land on byte 40.
        dis.skip(offset - (index << 2) - 4);

        byte[] data = new byte[length];
        dis.readFully(data);
        dis.close();

        return data;
    }

    public static final InputStream openResourceStream(int r) {
        String key = resourcePaths[r];

        // Packed records are read into memory whole; plain paths are opened directly.
        if (key.indexOf(':') != -1) {
            return new ByteArrayInputStream(readResourceBytes(r));
        } else {
            return openResource(key);
        }
    }

    public static final byte[] readResourceBytes(int r) {
        try {
            String key = resourcePaths[r];

            if (key.indexOf(':') != -1) {
                // Splits at the colon; the text after it is parsed as a decimal record number.
                return readResourceSlice(key.substring(0, key.indexOf(':')), Integer.parseInt(key.substring(key.indexOf(':') + 1)));
            } else {
                InputStream is = openResourceStream(r);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int length;

                // Copies in 256-byte chunks until read returns 0 or -1.
                while ((length = is.read(buf, 0, buf.length)) > 0) {
                    baos.write(buf, 0, length);
                }

                is.close();

                return baos.toByteArray();
            }
        } catch (Exception e) {
            // Any failure, a missing resource included, gives null; callers such as loadSound
            // receive that null.
            return null;
        }
    }

    /**
     * Создает шрифт по умолчанию для ресурса без файла.
     *
     * @param l индекс шрифта
     * @param r индекс ресурса
     */
    public static final void loadDefaultStrings(int l, int r) {
        // Only resource 31 has a default font: small, bold and proportional.
        if (r == 31) {
            loadFont(l, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
    }
    ///}}}

    ///{{{ PLAYER NAME

    public static final void setPlayerName(String name) {
        playerName = name;
    }

    public static final void toggleMusic() {
        // Changes the setting and the playback gate together; the setting is stored only when
        // saveSettings runs.
        musicOn = !musicOn;
        setSoundOn(musicOn);
    }

    public static final boolean hasPlayerName() {
        if (playerName != null && playerName.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final void loadSettings() {
        // Defaults come first: a missing store leaves all of them, and a failed read keeps the
        // defaults for the fields not yet read.
        musicOn = true;
        vibrationOn = true;
        bonusUnlocked = false;

        playerName = "";
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SettingsStore", false);
            byte[] buf = rs.getRecord(1);
            rs.closeRecordStore();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));

            // Field order must match saveSettings.
            playerName = dis.readUTF();
            musicOn = dis.readBoolean();
            vibrationOn = dis.readBoolean();
            bonusUnlocked = dis.readBoolean();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ee) {
            }
        }

        // Applied after the read, so the stored values or the defaults take effect.
        setSoundOn(musicOn);
        setVibrateEnabled(vibrationOn);
    }

    /**
     * Сохранение настроек.
     */
    public static final void saveSettings() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Field order must match loadSettings; writeUTF needs a non-null playerName, which
            // loadSettings sets to at least an empty string.
            dos.writeUTF(playerName);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(bonusUnlocked);

            dos.close();

            byte[] data = baos.toByteArray();

            rs = RecordStore.openRecordStore("SettingsStore", true);

            // Record 1 is replaced once it exists; a new store gets its first record from
            // addRecord.
            if (rs.getNumRecords() >= 1) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ee) {
            }
        }
    }

    ///}}}

    ///{{{ COMBO

    /**
     * Продвигает ввод секретных комбинаций клавиш.
     *
     * @param keyPressed код нажатой клавиши
     */
    public static final void updateCombo(int keyPressed) {
        // Both rows advance on the same key, row 1 first, then row 0.
        for (int i = 2; --i >= 0;) {
            if (comboSequences[i][optionIndexes[i]] != keyPressed) {
                // A wrong key resets the row to 0 without testing that key against the first
                // element, so it cannot begin a new attempt itself.
                optionIndexes[i] = 0;
            } else {
                // Complete: the progress resets so the same sequence can fire again.
                if (++optionIndexes[i] == comboSequences[i].length) {
                    optionIndexes[i] = 0;

                    // Row 0 toggles its flag and always shows the overlay.
                    if (i < 1) {
                        toggleOption(i);
                    } else if (!tryUnlockBonus(i)) {
                        continue;
                    }

                    // drawComboOverlay shows the caption for the next 12 frames.
                    activeOption = i;
                    optionFlashTimer = 12;
                }
            }
        }
    }

    public static final void drawComboOverlay(Graphics g) {
        if (optionFlashTimer > 0) {
            --optionFlashTimer;

            // Clears the whole 176 by 208 screen to black, hiding the screen below.
            fillRect(g, 0, 0, 176, 208, 0);

            StringBuffer message = new StringBuffer(levelNames[activeOption]);

            if (activeOption < 1) {
                message.append(' ').append(optionToggles[activeOption] ? "On" : "Off");
            }

            g.setColor(0xFFFFFF);
            drawText(ensureFont(31), g, message.toString(), 88, 104, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    public static final boolean isOptionOn(int option) {
        return optionToggles[option];
    }

    private static final boolean tryUnlockBonus(int option) {
        // Acts only on the level screen (id 5) and only for row 1, by completing the current
        // mission.
        if (getCurrentScreen() == 5 && option == 1) {
            completeMission();
            return true;
        } else {
            return false;
        }
    }

    private static final void toggleOption(int option) {
        optionToggles[option] = !optionToggles[option];
    }
    ///}}}

    ///{{{ TILES

    private static final void loadTiles(int l, InputStream is) throws IOException {
        // Layout: entry count (each entry is two shorts, hence the doubling), byte count, the
        // shorts, then the bytes.
        DataInputStream dis = new DataInputStream(is);

        tileData[l] = new short[dis.readUnsignedShort() << 1];
        tileBytes[l] = new byte[dis.readUnsignedShort()];

        for (int i = 0; i < tileData[l].length; i++) {
            // Read unsigned and cast, so values above 32767 come back negative.
            tileData[l][i] = (short) dis.readUnsignedShort();
        }

        dis.readFully(tileBytes[l]);
    }

    private static final void loadTilesById(int l, int r) {
        // A failure before the arrays are allocated leaves tileData[l] null, so ensureTiles tries
        // again on its next call.
        try {
            InputStream dis = openResourceStream(r);
            loadTiles(l, dis);
            dis.close();
        } catch (Exception e) {
        }
    }

    public static final int getTileValue(int id, int index) {
        // Even entries hold the value of an entry; effect and holo code use it as a frame count.
        return tileData[id][(index << 1)];
    }

    public static final int getTileIndex(int id, int tile, int frame) {
        // The odd short is where the entry's list starts in tileBytes. Example: entry 3 with
        // offset 10 and frame 2 reads tileBytes[12].
        return tileBytes[id][tileData[id][(tile << 1) + 1] + frame];
    }

    public static final int ensureTiles(int l) {
        // Resources 23 to 30 map to tile sets 0 to 7.
        int val = l - 23;

        if (tileData[val] == null) {
            loadTilesById(val, l);
        }

        return val;
    }
    ///}}}

    ///{{{ FRAMES

    private static final void loadFrames(int l, InputStream is) throws IOException {
        // Layout after the signature: frame count, base width, base height, the length-prefixed
        // palette, four shorts per frame, one int per frame giving where its pixels start, then an
        // int byte count and the pixel bytes.
        DataInputStream dis = new DataInputStream(is);

        int frameCount = dis.readUnsignedShort();
        frameInfo[10 + l] = dis.readUnsignedShort();
        frameInfo[20 + l] = dis.readUnsignedShort();

        frameData[l] = new short[frameCount << 2];
        frameInts[l] = new int[frameCount];
        frameShorts[l] = GameUtil.readShortArray(dis);

        for (int i = 0; i < frameData[l].length;) {
            frameData[l][i++] = dis.readShort();
        }

        for (int i = 0; i < frameCount; i++) {
            frameInts[l][i] = dis.readInt();
        }

        frameBytes[l] = new byte[dis.readInt()];
        dis.readFully(frameBytes[l]);
    }

    private static final void loadFramesById(int l, int r) {
        try {
            InputStream is = openResourceStream(r);

            // frame file signature
            if ((frameInfo[0 + l] = readInt32(is)) == 1346449976) {
                // The signature stays in frameInfo even when it does not match, so ensureFrames
                // does not try this set again.
                loadFrames(l, is);
                is.close();
            }
        } catch (Exception e) {
        }
    }

    public static final void drawFrame(int id, Graphics g, int index, int x, int y) {
        // Transform 0 leaves the frame as stored.
        drawFrameAligned(id, g, index, x, y, 0);
    }

    public static final void drawFrameAligned(int id, Graphics g, int index, int x, int y, int transform) {
        // Subtracting the anchor offsets makes (x, y) the frame's anchor point rather than its
        // corner.
        int destX = x - GameUtil.getFrameOffsetX(id, index, transform);
        int destY = y - GameUtil.getFrameOffsetY(id, index, transform);

        // Frame sets whose signature did not match draw nothing.
        if (frameInfo[0 + id] == 1346449976) {
            drawPixelBlock(g, destX, destY,
                           frameData[id][(index << 2) + 0],
                           frameData[id][(index << 2) + 1],
                           frameBytes[id], frameInts[id][index],
                           frameShorts[id], transform, 1);
        }
    }

    public static final int getFrameWidth(int id, int index, int transform) {
        // Transforms 4 to 7 swap width and height.
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return frameData[id][(index << 2) + 1];
        }

        return frameData[id][(index << 2) + 0];
    }

    public static final int getFrameHeight(int id, int index, int transform) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return frameData[id][(index << 2) + 0];
        }

        return frameData[id][(index << 2) + 1];
    }

    public static final int getFrameOffsetX(int id, int index, int transform) {
        short anchorX = frameData[id][(index << 2) + 2];
        short anchorY = frameData[id][(index << 2) + 3];
        short width = frameData[id][(index << 2) + 0];
        short height = frameData[id][(index << 2) + 1];

        switch (transform) {
            case 2:
            case 3:
                // Transforms 2 and 3 mirror the anchor across the base width. Example: base width
                // 40, frame width 10 and anchorX 5 give -35.
                return -(frameInfo[10 + id] - width + anchorX);
            case 4:
            case 6:
                // Transforms 4 and 6 use the y anchor for x.
                return anchorY;
            case 5:
            case 7:
                return -(frameInfo[20 + id] - height + anchorY);
        }

        return anchorX;
    }

    public static final int getFrameOffsetY(int id, int index, int transform) {
        short anchorX = frameData[id][(index << 2) + 2];
        short anchorY = frameData[id][(index << 2) + 3];
        short width = frameData[id][(index << 2) + 0];
        short height = frameData[id][(index << 2) + 1];

        switch (transform) {
            case 1:
            case 3:
                // Transforms 1 and 3 mirror across the base height, the same way getFrameOffsetX
                // mirrors across the base width.
                return -(frameInfo[20 + id] - height + anchorY);
            case 4:
            case 5:
                return anchorX;
            case 6:
            case 7:
                return -(frameInfo[10 + id] - width + anchorX);
        }

        return anchorY;
    }

    public static final int getFrameBaseWidth(int id) {
        return frameInfo[10 + id];
    }

    public static final int getFrameBaseOffset(int id, int transform) {
        // Base width, or the base height for transforms 4 to 7.
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return frameInfo[20 + id];
        }

        return frameInfo[10 + id];
    }

    public static final int getFrameBaseHeight(int id) {
        return frameInfo[20 + id];
    }

    public static final int getFrameBaseAlt(int id, int transform) {
        // Base height, or the base width for transforms 4 to 7.
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return frameInfo[10 + id];
        }

        return frameInfo[20 + id];
    }

    public static final int ensureFrames(int l) {
        // Resources 13 to 22 map to frame sets 0 to 9.
        int offset = l - 13;

        if (frameInfo[0 + offset] == 0) {
            loadFramesById(offset, l);
        }

        return offset;
    }
    ///}}}

    ///{{{ SOUND

    private static final void loadSound(int id, byte[] data) {
        try {
            // Tone-format data; a null or unreadable array leaves the slot null, as the exception
            // is caught here.
            sounds[id] = new Sound(data, Sound.FORMAT_TONE);
        } catch (Exception e) {
        }
    }

    private static final void loadSoundById(int id, int r) {
        loadSound(id, readResourceBytes(r));
    }

    public static final void preloadSound(int id, int r) {
        try {
            loadSoundById(id, r);
            // Set whenever loadSoundById returns, which it does even when the Sound could not be
            // built, so ensureSound does not retry that slot.
            soundLoaded[0 + id] = 1;
        } catch (Exception e) {
        }
    }

    public static final void playSound(int id, int loops) {
        if (soundOn) {
            try {
                // -1 becomes 0, which the Nokia Sound API takes as repeating until stopped;
                // openTitleMenu uses this for the sound that handleMenuAction stops when screen 0
                // is left. Any failure, a null slot included, is ignored.
                sounds[id].play(loops == -1 ? 0 : loops);
            } catch (Exception e) {
            }
        }
    }

    public static final void playSoundDefault(int id) {
        playSound(id, 1);
    }

    public static final void stopSound(int id) {
        // Slots that were never loaded are skipped.
        if (sounds[id] != null) {
            sounds[id].stop();
        }
    }

    public static final void stopAllSounds() {
        for (int i = 12; --i >= 0;) {
            stopSound(i);
        }
    }

    public static final void setSoundOn(boolean isOn) {
        soundOn = isOn;
    }

    public static final int ensureSound(int l) {
        // Resources 41 to 52 map to sound slots 0 to 11.
        int offset = l - 41;

        if (soundLoaded[0 + offset] == 0) {
            preloadSound(offset, l);
        }

        return offset;
    }
    ///}}}

    ///{{{ TEXT WRAPPING AND SUBSTITUTION

    /**
     * Возвращает массив подстрок, разделенных символом delim.
     *
     * @param str строка для разбора.
     * @param delim символ-разделитель.
     */
    public static final String[] splitString(String str, char delim) {
        // Counts the delimiters to size the array: n delimiters give n + 1 entries.
        int count = 1;

        for (int length = str.length(); --length >= 0;) {
            if (str.charAt(length) == delim) {
                count++;
            }
        }

        String[] result = new String[count];

        // The loop ends as soon as i reaches the end, so a trailing delimiter leaves the last
        // entry null. Example: "a\nb\n" gives {"a", "b", null} and an empty string gives {null};
        // drawTextRow and measureTextRow accept null rows.
        for (int i = 0, pos = 0; i < str.length(); pos++) {
            int nextSpace;

            if ((nextSpace = str.indexOf(delim, i)) == -1) {
                result[pos] = str.substring(i);
                break;
            }

            result[pos] = str.substring(i, nextSpace);
            i = nextSpace + 1;
        }

        return result;
    }

    /**
     * Greedy word wrap of one paragraph: each word goes on the current line if it fits after a
     * separating space, otherwise it starts a new line.
     */
    private static final String wrapText(String srcText, int f, int width) {
        StringBuffer result = new StringBuffer(srcText.length());
        // Extra pixels between characters; each joining space below counts them twice.
        int spacing = getFontSpacing(f);
        int len = 0;

        for (int i = 0, nextSpace = 0; i < srcText.length(); i = nextSpace) {
            // Skip whitespace:
            for (; i < srcText.length() && " \t\n\r".indexOf(srcText.charAt(i)) != -1; i++) {
            }

            // The word runs to the next whitespace, or to the end of the text.
            if ((nextSpace = GameUtil.indexOfAny(srcText, " \t\n\r", i)) == -1) {
                nextSpace = srcText.length();
            }

            String newStr;
            int newLen;

            // A word wider than the line is cut from its end until it fits; the cut-off rest
            // becomes the next word, because i moves on to the shortened nextSpace.
            for (; (newLen = stringWidth(f, newStr = srcText.substring(i, nextSpace))) >
                   width; --nextSpace) {
            }

            // Extra space is needed only after the first word:
            int extraLen = len > 0 ? charWidth(f, ' ') + (spacing << 1) : 0;

            // Example with width 160: a line at 150 pixels and a 20-pixel word breaks, and the
            // word starts the new line with len 0.
            if (len + extraLen + newLen > width) {
                result.append('\n');
                len = 0;
            }

            if (len > 0) {
                result.append(' ');
                len += extraLen;
            }

            result.append(newStr);
            len += newLen;
        }

        return result.toString();
    }

    /**
     * Переносит строки текста по ширине, сохраняя имеющиеся переводы строк.
     *
     * @param srcText Input string to wrap it lines.
     * @param offset Font index.
     * @param width String length max value.
     */
    public static final String wrapLines(String srcText, int offset, int width) {
        StringBuffer result = new StringBuffer(srcText.length());

        // Splits on existing newlines, wraps each part on its own and puts the newline back, so
        // paragraph breaks survive. i runs up to the length itself, so a trailing newline yields
        // one more empty part.
        for (int i = 0, endl = 0; i <= srcText.length(); i = endl + 1) {
            if ((endl = srcText.indexOf('\n', i)) == -1) {
                endl = srcText.length();
            }

            result.append(wrapText(srcText.substring(i, endl), offset, width));

            if (endl < srcText.length()) {
                result.append(srcText.charAt(endl));
            }
        }

        return result.toString();
    }

    /**
     * Возвращает первый индекс после idx любого из символов separators, или -1.
     *
     * @param str String searching.
     * @param separators искомые символы.
     * @param idx Begin index.
     */
    public static final int indexOfAny(String str, String separators, int idx) {
        int lastSep = str.length();

        for (int length = separators.length(); --length >= 0;) {
            char sep = separators.charAt(length);
            int v = str.indexOf(sep, idx);
            // A match at index 0 is not counted, only later ones.
            lastSep = v > 0 ? Math.min(v, lastSep) : lastSep;
        }

        // No separator after idx gives -1.
        return lastSep < str.length() ? lastSep : -1;
    }

    /**
     * Заменяет все вхождения search на replacement.
     *
     * @param srcText исходная строка.
     * @param search искомая строка.
     * @param replacement строка замены.
     */
    public static final String replaceAll(String srcText, String search, String replacement) {
        int placeIdx;

        // Recurses on the text after each match, so a replacement that contains search is not
        // replaced again.
        if ((placeIdx = srcText.indexOf(search)) < 0) {
            return srcText;
        }

        return new StringBuffer().append(srcText.substring(0, placeIdx)).append(
                  replacement).append(replaceAll(srcText.substring(placeIdx +
                                                                   search.length()), search, replacement)).toString();
    }

    /**
     * Подставляет аргументы в строку: "%1" заменяется на args[0], "%2" на
     * args[1] и т.д.; "%%" заменяется на "%".
     *
     * @param str исходная строка.
     * @param args аргументы.
     */
    public static final String formatText(String str, String[] args) {
        // "%%" is folded first. Example: "Ładowanie: %1%%" with "50" becomes "Ładowanie: %1%" and
        // then "Ładowanie: 50%".
        String result = replaceAll(str, "%%", "%");

        // Going from the highest index down replaces "%12" before "%1" could match its first two
        // characters.
        for (int i = args.length; --i >= 0;) {
            result = replaceAll(result, new StringBuffer().append("%").append(Integer.toString(i + 1)).toString(), args[i]);
        }

        return result;
    }
    ///}}}

    ///{{{ TILE BASED SPRITE SHEETS

    private static final void setSheetInfo(int l, int r, int gridWidth, int gridHeight) {
        // Cell size is the image size divided by the grid. Example: a 16 by 20 image on sheet 0 (1
        // column, 2 rows) gives 16 by 10 cells.
        sheetInfo[15 + l] = r;
        sheetInfo[3 + l] = gridWidth;
        sheetInfo[6 + l] = gridHeight;
        sheetInfo[9 + l] = getImageWidth(r) / gridWidth;
        sheetInfo[12 + l] = getImageHeight(r) / gridHeight;
    }

    private static final void loadSheet(int l, int r) {
        try {
            InputStream is = openResourceStream(r);
            // Only the header int is kept, as the loaded mark for ensureSheet; the image itself is
            // loaded by ensureImageLoaded below.
            sheetInfo[0 + l] = readInt32(is);
            is.close();
            setSheetInfo(l, ensureImageLoaded(r), sheetColumns[l], sheetRows[l]);
        } catch (Exception e) {
        }
    }

    public static final int getSheetCellWidth(int l) {
        return sheetInfo[9 + l];
    }

    public static final int getSheetCellHeight(int l) {
        return sheetInfo[12 + l];
    }

    public static final void drawSheetCell(int l, Graphics g, int tile, int x, int y) {
        // Cells are counted row by row. Example: with 2 columns, tile 3 is column 1 of row 1.
        int srcX = (tile % sheetInfo[3 + l]) *
                   sheetInfo[9 + l];
        int srcY = (tile / sheetInfo[3 + l]) *
                   sheetInfo[12 + l];

        drawImageRegion(sheetInfo[15 + l], g, srcX, srcY,
                        sheetInfo[9 + l],
                        sheetInfo[12 + l], 0, x, y, 0);
    }

    public static final int ensureSheet(int l) {
        // Resources 10 to 12 map to sheet slots 0 to 2.
        int offset = l - 10;

        if (sheetInfo[0 + offset] == 0) {
            loadSheet(offset, l);
        }

        return offset;
    }
    ///}}}

    ///{{{ MATH

    public static final int wrapIndex(int index, int min, int max) {
        // Java's % keeps the sign of index, so a negative result is moved up by one range.
        // Example: wrapIndex(-1, 0, 4) is -1 at first and 3 in the end.
        int firstTry = min + (index - min) % (max - min);
        return firstTry >= min ? firstTry : firstTry + (max - min);
    }

    public static final int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static final boolean rangeOverlap(int min1, int max1, int min2, int max2) {
        // Ends count as inside, so [0, 10] and [10, 20] overlap.
        return (min2 >= min1 && min2 <= max1) || (min1 >= min2 && min1 <= max2);
    }

    public static final boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch collide.
        return rangeOverlap(x1, x1 + w1, x2, x2 + w2) &&
               rangeOverlap(y1, y1 + h1, y2, y2 + h2);
    }

    public static final int randomRange(int lowerBound, int upperBound) {
        // For upperBound above lowerBound the result runs from lowerBound to upperBound - 1; equal
        // bounds divide by zero.
        return lowerBound + Math.abs(random.nextInt() % (upperBound - lowerBound));
    }

    public static final int alignX(int x, int w, int anchor) {
        // Odd widths round the centre offset toward zero.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }

        return x;
    }

    public static final int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }

        return y;
    }

    ///}}}

    ///{{{ VIBRATION

    /**
     * Начинает вибросигнал мобильного телефона.
     *
     * @param duration Period of time in miliseconds to continue the vibration.
     */
    public static final void vibrate(int duration) {
        if (vibrateEnabled) {
            try {
                // Runs only while vibrateEnabled; 1 is passed as the frequency argument, and any
                // exception is ignored.
                DeviceControl.startVibra(1, duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Включает или выключает вибросигнал.
     *
     * @param b boolean variable to send the state of vibrating.
     */
    public static final void setVibrateEnabled(boolean b) {
        vibrateEnabled = b;
    }
    ///}}}

    ///{{{ LOADING SCREEN

    private static int loadPhase, loadStep, loadStepCount;
    /**
     * Set by drawLoading; updateLoading runs no step until the loading screen has been painted
     * once.
     */
    private static boolean loadingDrawn;

    /**
     * Начинает пошаговую загрузку для заданного этапа.
     *
     * @param phase этап загрузки (0..6)
     */
    public static final void startLoading(int phase) {
        // Resets the step and runs step 0 at once, so loadStepCount is known before the first
        // paint.
        loadPhase = phase;
        loadStep = 0;

        loadingDrawn = false;

        setScreenState(1);

        advanceLoading();
    }

    private static final void advanceLoading() {
        // loadStep is passed before it is incremented. Step 0 therefore runs once, from
        // startLoading, only to learn the count. The screen switches to state 2 right after
        // the call with step equal to the count. For phase 0 the count is 2 + 3 + 1 = 6: step 1
        // reads the stores, step 2 loads sheet 10, steps 3 to 5 run the setup groups, and step 6
        // opens the title menu.
        loadStepCount = loadingStepCount(loadStep++);

        // Once the last step has run, loadStep is one past the count and the slot UI takes over.
        if (loadStep > loadStepCount) {
            setScreenState(2);
        }
    }

    /**
     * Рисует экран загрузки.
     *
     * @param g графическая среда.
     */
    public static final void drawLoading(Graphics g) {
        fillRect(g, 0, 0, 176, 208, 0);
        // Example: phase 0 has 6 steps, so loadStep 3 shows 50.
        int percent = loadStepCount > 0 ? (loadStep * 100) / loadStepCount : 0;

        g.setColor(0xFFFFFF);
        drawText(ensureFont(31), g,
                 formatText("Ładowanie: %1%%",
                            new String[] {Integer.toString(percent)}), 88, 104, Graphics.BASELINE | Graphics.HCENTER);

        loadingDrawn = true;
    }

    /**
     * Выполняет следующий шаг загрузки.
     */
    public static final void updateLoading() {
        // Show at least one frame:
        if (loadingDrawn) {
            // loadingDrawn is cleared only by startLoading, so after the first paint one step runs
            // per update.
            advanceLoading();
        }
    }

    /**
     * Выполняет шаг step текущего этапа и возвращает число его шагов.
     *
     * @param step номер шага.
     */
    private static final int loadingStepCount(int step) {
        // Any other phase reports 0 steps, which ends loading inside startLoading.
        if (loadPhase == 0) {
            return loadingStep0(step);
        } else if (loadPhase == 1) {
            return loadingStep1(step);
        } else if (loadPhase == 2) {
            return loadingStep2(step);
        } else if (loadPhase == 3) {
            return loadingStep3(step);
        } else if (loadPhase == 4) {
            return loadingStep4(step);
        } else if (loadPhase == 5) {
            return loadingStep5(step);
        } else if (loadPhase == 6) {
            return loadingStep6(step);
        } else {
            return 0;
        }
    }

    private static final int loadingStep0(int step) {
        if (step != 0) {

            if (step <= 1) {
                loadSettings();
                loadHighScores();
                loadProgress();
            } else if (step <= 2) {
                ensureSheet(10);
            } else if (step <= 2 + runSetupGroup(0)) {
                runSetupGroup(step - 2);
            } else {
                openTitleMenu();
            }
        }

        return 2 + runSetupGroup(0) + 1;
    }

    private static final int loadingStep3(int step) {
        // Both calls with 0 only report counts: 4 load groups and 1 mission step.
        int count = runLoadGroup(0);
        int missionSteps = handleMissionStep(0);

        // Step 1 does nothing; steps 2 to 5 run load groups 1 to 4, and step 6 runs mission step
        // 1, which loads the area and opens the level screen. 6 steps in all.
        if (step != 0 && step > 1) {
            if (step <= 1 + count) {
                runLoadGroup(step - 1);
            } else if (step <= 1 + count + missionSteps) {
                handleMissionStep(step - 1 - count);
            }
        }

        return 1 + count + missionSteps;
    }

    private static final int loadingStep4(int step) {
        if (step != 0) {
            if (step <= 1) {
                releaseMap();
            } else if (step <= 1 + runSetupGroup(0)) {
                runSetupGroup(step - 1);
            } else {
                // Last of 5 steps: failMission sets phase 3 and opens the summary screen;
                // completeMission reaches this through phase 4.
                failMission();
            }
        }

        return 1 + runSetupGroup(0) + 1;
    }

    private static final int loadingStep1(int step) {
        if (step != 0) {
            if (step <= 1) {
                releaseMap();
            } else if (step <= 1 + runSetupGroup(0)) {
                runSetupGroup(step - 1);
            } else {
                // Last of 5 steps, after the map is released and the setup groups reloaded: the
                // main menu opens.
                openMainMenu();
            }
        }

        return 1 + runSetupGroup(0) + 1;
    }

    private static final int loadingStep2(int step) {
        // Step 1 does nothing; steps 2 to 5 load groups 1 to 4, and step 6 opens the level screen
        // over the level still in memory.
        if (step != 0 && step > 1) {
            if (step <= 1 + runLoadGroup(0)) {
                runLoadGroup(step - 1);
                // Reapplies the current map with sheet slot 2 after each group.
                setMap(bgCols, bgRows, ensureSheet(12), bgData, 176, 208);
            } else {
                openLevelScreen();
            }
        }

        return 1 + runLoadGroup(0) + 1;
    }

    private static final int loadingStep5(int step) {
        if (step != 0) {
            if (step <= 1) {
                releaseMap();
            } else if (step <= 1 + runSetupGroup(0)) {
                runSetupGroup(step - 1);
            } else {
                // Last of 5 steps: the result screen with status 1.
                showResultScreen(1);
            }
        }

        return 1 + runSetupGroup(0) + 1;
    }

    private static final int loadingStep6(int step) {
        if (step != 0) {
            if (step <= 1) {
                releaseMap();
            } else if (step <= 1 + runSetupGroup(0)) {
                runSetupGroup(step - 1);
            } else {
                // Last of 5 steps: the result screen with status 0, reached after the final
                // mission.
                showResultScreen(0);
            }
        }

        return 1 + runSetupGroup(0) + 1;
    }

    private static final int runLoadGroup(int step) {
        // Any step returns 4, so step 0 is a pure count query; steps 1 to 4 load the tile sheet,
        // frame sets 13 to 22 and tile sets 23 to 30, sounds 44 to 52, and images 8 and 9.
        if (step == 1) {
            ensureSheet(12);
        } else if (step == 2) {
            for (int i = 13; i < 23; i++) {
                ensureFrames(i);
            }

            for (int i = 23; i < 31; i++) {
                ensureTiles(i);
            }
        } else if (step == 3) {
            for (int i = 44; i <= 52; i++) {
                ensureSound(i);
            }
        } else if (step == 4) {
            ensureImageHeader(8);
            ensureImageHeader(9);
        }

        return 4;
    }

    private static final void releaseMap() {
        clearMapData();
    }

    private static final int runSetupGroup(int step) {
        // Any step returns 3: step 1 loads images 0 to 3, step 2 sheet 10, step 3 sounds 41 to 43.
        if (step == 1) {
            ensureImageHeader(1);
            ensureImageHeader(0);
            ensureImageHeader(3);
            ensureImageHeader(2);
        } else if (step == 2) {
            ensureSheet(10);
        } else if (step == 3) {
            ensureSound(43);
            ensureSound(41);
            ensureSound(42);
        }

        return 3;
    }

    ///}}}

    ///{{{ HIGH SCORES

    /**
     * Возвращает очки игрока на позиции playerIndex таблицы рекордов.
     *
     * @param playerIndex позиция в таблице.
     */
    public static final int getHighScore(int playerIndex) {
        return highScores[playerIndex];
    }

    /**
     * Возвращает имя игрока на позиции playerIndex таблицы рекордов.
     *
     * @param playerIndex позиция в таблице.
     */
    public static final String getHighScoreName(int playerIndex) {
        return highScoreNames[playerIndex];
    }

    /**
     * Возвращает позицию в таблице рекордов для данного количества очков, или -1.
     *
     * @param score Amount of this player's score to find a place for it
     * in the high scores table.
     */
    public static final int findHighScoreSlot(int score) {
        for (int i = 0; i < 3; i++) {
            // Strictly greater, so a tie does not displace. Example: with 750, 500 and 250, a
            // score of 500 gets slot 2.
            if (score > highScores[i]) {
                return i;
            }
        }

        return -1;
    }

    private static final void insertHighScore(int score, String name, int pIndex) {
        // Shifts the entries below pIndex down one place from the bottom up, dropping the last.
        // Example: pIndex 0 copies 1 to 2, then 0 to 1.
        for (int i = 3; --i > pIndex;) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
        }

        highScoreNames[pIndex] = name;
        highScores[pIndex] = score;

        saveHighScores();
    }

    /**
     * Добавляет результат в таблицу рекордов, если он туда попадает.
     *
     * @param score Amount of this player's score to find a place for it
     * in the high scores table.
     * @param name Player's name to define him/her in the high score table.
     */
    public static final void addHighScore(int score, String name) {
        int pIndex;

        // A score that does not place is ignored.
        if ((pIndex = findHighScoreSlot(score)) != -1) {
            insertHighScore(score, name, pIndex);
        }
    }

    /**
     * Загрузка таблицы рекордов.
     */
    public static final void loadHighScores() {
        // loaded turns true only after all three entries are read.
        boolean loaded = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("HighScoresStore", false);
            byte[] buf = rs.getRecord(1);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, 0, buf.length));

            for (int i = 0; i < 3; i++) {
                highScoreNames[i] = dis.readUTF();
                highScores[i] = dis.readInt();
            }

            dis.close();
            rs.closeRecordStore();
            loaded = true;
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ee) {
            }
        }

        // A missing store or any read failure restores all three defaults, even over entries
        // already read.
        if (loaded == false) {
            System.arraycopy(scoreThresholds, 0, highScores, 0, 3); // default highscores
            System.arraycopy(defaultNames, 0, highScoreNames, 0, 3); // names for the default highscores
        }

    }

    /**
     * Сохранение таблицы рекордов.
     */
    public static final void saveHighScores() {

        RecordStore rs = null;
        try {
            // Creates the store when absent, then writes a name and score for each of the three
            // entries in the order loadHighScores reads them.
            rs = RecordStore.openRecordStore("HighScoresStore", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < 3; i++) {
                dos.writeUTF(highScoreNames[i]);
                dos.writeInt(highScores[i]);
            }

            dos.close();

            byte[] data = baos.toByteArray();

            if (rs.getNumRecords() >= 1) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ee) {
            }

            try {
                // On any failure the store is also deleted, so the next loadHighScores falls back
                // to the defaults.
                RecordStore.deleteRecordStore("HighScoresStore");
            } catch (Exception ee) {
            }
        }
    }

    ///}}}

    ///{{{ MAPS

    /**
     * Задает карту.
     *
     * @param w ширина карты
     * @param h высота карты
     * @param sheet ID листа тайлов карты
     * @param data данные карты
     */
    public static final void setMap(int w, int h, int sheet, byte[] data, int viewWidth, int viewHeight) {
        // Only stores references; data must hold w * h bytes row-major for drawMapTiles.
        mapCols = w;
        mapRows = h;
        activeMap = sheet;
        mapData = data;
    }

    /**
     * Удаление данных карты.
     */
    public static final void clearMapData() {
        mapData = null;
    }

    /**
     * Рисует видимую часть карты.
     *
     * @param g graphic
     * @param screenX, screenY точка экрана для левого верхнего угла области
     * @param viewX, viewY верхний левый угол части карты
     * @param viewWidth ширина части карты
     * @param viewHeight высота части карты
     */
    private static final void drawMapTiles(Graphics g, int screenX, int screenY, int viewX, int viewY, int viewWidth, int viewHeight) {
        // Tile size comes from the sheet's cell size.
        int tileWidth = getSheetCellWidth(activeMap);
        int tileHeight = getSheetCellHeight(activeMap);

        // clip bounds in tiles
        int startCol = Math.max(viewX / tileWidth, 0);
        // Limits columns and rows to both the view and the map. Example: viewX 100, width 176 and
        // 24-pixel tiles give columns 4 to 11, and the first one starts 4 pixels left of screenX.
        int endCol = Math.min((viewX + viewWidth - 1) / tileWidth, mapCols - 1);
        int startRow = Math.max(viewY / tileHeight, 0);
        int endRow = Math.min((viewY + viewHeight - 1) / tileHeight, mapRows - 1);

        int destX, destY = screenY + (startRow * tileHeight - viewY);

        for (int y = startRow; y <= endRow; y++) {
            destX = screenX + (startCol * tileWidth - viewX);

            // i indexes mapData row-major and moves along with x.
            for (int x = startCol, i = y * mapCols + x; x <= endCol; x++, i++) {
                int tile = mapData[i] & 0xFF;

                // Cell value 0 is empty; a value n draws sheet cell n - 1.
                if (tile != 0) {
                    drawSheetCell(activeMap, g, tile - 1, destX, destY);
                }

                destX += tileWidth;
            }

            destY += tileHeight;
        }
    }

    /**
     * Рисует карту в пределах текущего clip.
     *
     * @param g graphic
     */
    public static final void drawMap(Graphics g) {
        // Uses the clip as both the screen box and the map view; drawArea has translated g by the
        // camera, so the clip is already in map pixels.
        drawMapTiles(g, g.getClipX(), g.getClipY(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Делает слот slot текущим экраном с идентификатором screenId.
     *
     * @param slot слот экрана
     * @param screenId идентификатор экрана
     */
    public static final void showMenuSlot(int slot, int screenId) {
        // currentScreen is what handleMenuAction later routes actions by.
        currentScreen = screenId;
        menuSlot = slot;

        // Gives the slot the full screen; each slot type lays itself out from this.
        drawSlotRect(menuSlot, 0, 0, 176, 208);
    }

    public static final void closeMenuSlot() {
        // Freeing a message slot also frees its root and inner slots.
        if (menuSlot != -1) {
            freeSlot(menuSlot);
            menuSlot = -1;
        }
    }

    public static final int getCurrentScreen() {
        return currentScreen;
    }

    public static final void drawActiveSlot(Graphics g) {
        if (menuSlot != -1) {
            drawSlot(menuSlot, g);
        }
    }

    public static final void dispatchSlotInput(int softKey) {
        if (menuSlot != -1) {
            handleSlotInput(menuSlot, softKey);
        }
    }

    public static final void forwardSlotKey(int keyCode) {
        if (menuSlot != -1) {
            // Takes raw key codes; soft-key actions go through dispatchSlotInput instead.
            updateSlotInput(menuSlot, keyCode);
        }
    }

    public static final void updateActiveSlot() {
        if (menuSlot != -1) {
            updateSlot(menuSlot);
        }
    }
    ///}}}

    ///{{{ UI ELEMENTS

    private static final void drawAlignedText(Graphics g, String text, int x, int y, int anchor) {
        int idx = ensureFont(31);
        int length = stringWidth(idx, text);

        // Keeps a 5-pixel margin from the given edge; a bottom anchor lifts the text by its height
        // plus 2.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= 5 + length;
        } else {
            x += 5;
        }

        int height = getFontHeight(idx);

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 2 + height;
        }

        g.setColor(0);
        // Drawn in black with a top-left anchor after the shift above.
        drawText(idx, g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawFooter(Graphics g, String text, int anchor) {
        // Only an anchor of exactly LEFT or RIGHT draws; any other value draws nothing.
        if (anchor == Graphics.RIGHT) {
            drawAlignedText(g, text, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (anchor == Graphics.LEFT) {
            drawAlignedText(g, text, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    public static final void drawArrows(Graphics g, int x, int y, int w, int h, boolean up, boolean down) {
        // Each arrow is centred horizontally on the box, the up arrow at its top and the down
        // arrow at its bottom.
        if (up) {
            drawArrow(g, x + w / 2, y, true, Graphics.TOP | Graphics.HCENTER);
        }

        if (down) {
            drawArrow(g, x + w / 2, y + h, false, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static final void drawArrow(Graphics g, int x, int y, boolean flipped, int anchor) {
        int idx = ensureSheet(10);

        // Cell 0 of sheet resource 10 is drawn for the up arrow, cell 1 for the down arrow.
        drawSheetCell(idx, g, flipped ? 0 : 1, alignX(x, getSheetCellWidth(idx),
                                                      anchor), alignY(y, getSheetCellHeight(idx), anchor));
    }

    ///}}}

    ///{{{ SCRIPTS

    public static final void loadScripts(DataInputStream dis) {
        try {
            // Restarts script triggering for the new level.
            scriptIndex = 0;
            scriptId = -1;

            // Layout: script count, then per script its trigger (unsigned short) and its
            // length-prefixed body; then the op count and the length-prefixed ops.
            int length = dis.readUnsignedShort();
            scriptOrder = new int[length];
            scriptBodies = new byte[length][];

            for (int i = 0; i < length; i++) {
                scriptOrder[i] = dis.readUnsignedShort();
                int count = dis.readUnsignedShort();
                scriptBodies[i] = new byte[count];
                dis.readFully(scriptBodies[i]);
            }

            length = dis.readUnsignedShort();
            scriptOps = new byte[length][];

            for (int i = 0; i < length; i++) {
                int count = dis.readUnsignedShort();
                scriptOps[i] = new byte[count];
                dis.readFully(scriptOps[i]);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static final void updateScripts() {
        // Starts at most one script per update, only while none runs, and only once the camera has
        // reached the next one's trigger; later scripts wait for earlier ones.
        if (scriptId == -1 && scriptIndex < scriptOrder.length && getCameraX() >=
            getScriptThreshold(scriptIndex)) {
            startScript(scriptIndex++);
        }
    }

    public static final int getScriptId() {
        return scriptId;
    }

    public static final int getScriptThreshold(int i) {
        // Columns to world units. Example: 12 becomes 3072.
        return scriptOrder[i] << 8;
    }

    private static final void startScript(int id) {
        scriptId = id;
        scriptPos = 0;

        // The first op runs at once; the rest follow each time nextScriptOp is called.
        runScriptOp(scriptBodies[id][0]);
    }

    public static final void stopScript() {
        // Lets updateScripts start the next script.
        scriptId = -1;
    }

    private static final void runScriptOp(int op) {
        byte type;

        // Other type values run nothing.
        if ((type = scriptOps[op][0]) == 0) {
            scriptText(scriptOps[op]);
        } else if (type == 1) {
            runScriptBlock(scriptOps[op]);
        } else if (type == 2) {
            scriptCompleteOp(scriptOps[op]);
        }
    }

    private static final void scriptText(byte[] data) {
        // The script waits on this op until closeTextScreen calls finishScript.
        String message = substitutePlayerName(dialogLines[data[1]]);
        setTextContent(levelSlot, message);
    }

    public static final void finishScript() {
        nextScriptOp();
    }

    private static final void runScriptBlock(byte[] data) {
        // Counts the spawns this block has to wait for.
        pendingCount = 0;

        for (int i = 1; i < data.length;) {
            i = runScriptCommand(data, i);
        }

        // A block of only pickups and bosses moves on at once; otherwise decrementPendingCount
        // moves it on when the count reaches 0.
        if (pendingCount == 0) {
            nextScriptOp();
        }
    }

    private static final int runScriptCommand(byte[] data, int i) {
        int type;
        // Command layout: type, subtype, then type-specific bytes; the index after the command is
        // returned so runScriptBlock can walk the block.
        type = data[i++];

        int subtype;
        subtype = data[i++];

        Sprite s = new Sprite();

        if (type == 0) {
            int hits;
            // Two bytes, high byte first, read as unsigned.
            hits = (((data[i++] & 0xff) << 8) + (data[i++] & 0xff));

            int speed;
            speed = data[i++];

            int posX;
            // Speed is a signed byte; a non-zero speed places the foe that many columns from the
            // trigger, and zero uses 1877. 1877 world units is the screen width (1877 * 24 >> 8 =
            // 175 pixels), the same span getScrollRight adds, so such foes appear at the right
            // edge of a view that starts at the trigger.
            posX = getScriptThreshold(scriptId) + (speed != 0 ?
                                                       (speed << 8) : 1877);
            // The y byte keeps its sign and is scaled by 256.
            s.spawnFoe(posX, data[i++] << 8, subtype, hits, speed);
        } else if (type == 1) {
            int velX;
            velX = (((data[i++] & 0xff) << 8) + (data[i++] & 0xff));
            // Flyers start at the same right edge at the fixed y 1280.
            s.spawnFlyer(getScriptThreshold(scriptId) + 1877, 1280, subtype, velX);
        } else if (type == 2) {
            int velX;
            velX = (((data[i++] & 0xff) << 8) + (data[i++] & 0xff));

            s.spawnWalker(getScriptThreshold(scriptId) + 1877, subtype, velX);
        } else if (type == 3) {
            int posX;
            // The byte keeps its sign, so the pickup lies between -128 and 127 steps of 256 from
            // the trigger point.
            posX = ((data[i++] << 8) + getScriptThreshold(scriptId));
            s.spawnPickup(posX, subtype);
        } else if (type == 4) {
            int jumpSpeed;
            jumpSpeed = (((data[i++] & 0xff) << 8) + (data[i++] & 0xff));
            // Bosses start at the right edge at y 896.
            s.spawnBoss(getScriptThreshold(scriptId) + 1877, 896, subtype, jumpSpeed);
        }

        // Every command adds its sprite to the live list.
        addSprite(s);

        // Pickups and bosses do not hold the script.
        if (type != 4 && type != 3) {
            incrementPendingCount();
        }

        return i;
    }

    private static final void scriptCompleteOp(byte[] data) {
        completeMission();
    }

    private static final void nextScriptOp() {
        // Running past the end of the body stops the script, so the next trigger can start.
        if (++scriptPos < scriptBodies[scriptId].length) {
            runScriptOp(scriptBodies[scriptId][scriptPos]);
        } else {
            stopScript();
        }
    }

    public static final void incrementPendingCount() {
        ++pendingCount;
    }

    public static final void decrementPendingCount() {
        // The last pending spawn to report moves the script on to its next op.
        if (--pendingCount <= 0) {
            nextScriptOp();
        }
    }
    ///}}}

    ///{{{ LEVEL

    public static final void loadArea(int levelNo) {
        // Frees the previous level's tables first, so each level starts with fresh pools.
        unloadArea();

        // Background image of the level:
        bgImage = levelBackgrounds[levelNo];

        // Level data resources follow the mission index: mission 0 is resource 32.
        loadAreaData(32 + levelNo);

        // Creates empty effect, sprite, particle and holo tables.
        initEffects();
        initSprites();
        initParticles();
        initHoloSlots();
    }

    public static final void unloadArea() {
        // Drops every level table and the map; the init calls in loadArea must run before the
        // level is drawn again.
        releaseHoloSlots();
        releaseParticles();
        releaseSprites();
        releaseEffects();

        clearMapData();
        bgData = null;
    }

    private static final void loadAreaData(int r) {
        try {
            DataInputStream dis = new DataInputStream(openResourceStream(r));

            // Layout: columns, rows, one byte per tile row-major, then the scripts in the same
            // stream.
            bgCols = dis.readUnsignedShort();
            bgRows = dis.readUnsignedShort();
            bgData = new byte[bgCols * bgRows];
            dis.readFully(bgData);

            loadScripts(dis);

            dis.close();
        } catch (Exception e) {
        }

    }

    public static final void drawArea(Graphics g, int offsetX, int offsetY) {
        int bgId = ensureImageHeader(bgImage);

        // The background is repeated across the 176-pixel width at screen position, without camera
        // scroll.
        for (int i = 0; i < 176; i += getImageWidth(bgId)) {
            drawImage(bgId, g, i, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Render the level:
        g.translate(-offsetX, -offsetY);
        // Drawn back to front: map, player, effects, sprites, particles.
        drawMap(g);
        player.renderPlayer(g);
        drawEffects(g);
        drawSprites(g);
        drawParticles(g);
        // Undoes the translation, so later HUD drawing uses screen coordinates.
        g.translate(offsetX, offsetY);
    }

    public static final void updateArea() {
        // Player first, then effects, sprites and particles; updateParticles also resolves hits.
        player.updatePlayer();
        updateEffects();
        updateSprites();
        updateParticles();
    }

    public static final int getBgCols() {
        return bgCols;
    }

    public static final int scaleX(int x) {
        // 256 world units make 24 pixels; example: 512 gives 48.
        return (x * 24) >> 8;
    }

    public static final int scaleY(int y) {
        // World y grows upward, with 1792 mapped to screen y 0; example: y 0 gives 168.
        return ((1792 - y) * 24) >> 8;
    }
    ///}}}

    ///{{{ SLOTS

    public static final int allocSlot(int type) {
        int i;

        // Searches from the top slot down and takes the first free one.
        for (i = slotStates.length; --i >= 0;) {
            if (slotStates[i] == 0) {
                slotStates[i] = type;
                break;
            }
        }

        // -1 when all 8 slots are taken.
        return i;
    }

    public static final void freeSlot(int slot) {
        // A message slot also frees its root and inner slots.
        switch (slotStates[slot]) {
            case 2:
                closeMessageScreen(slot);
                break;
        }

        slotStates[slot] = 0;
    }

    public static final void drawSlot(int slot, Graphics g) {
        switch (slotStates[slot]) {
            case 1:
                drawMenuScreen(slot, g);
                break;
            case 2:
                drawMessageScreen(slot, g);
                break;
            case 3:
                drawList(slot, g);
                break;
            case 4:
                drawScrollText(slot, g);
                break;
            case 5:
                drawTextInput(slot, g);
                break;
            case 6:
                drawTextScreen(slot, g);
                break;
        }
    }

    public static final void updateSlotInput(int slot, int keyCode) {
        // Type 4 has no key handler here; it reads held keys in updateSlot instead.
        switch (slotStates[slot]) {
            case 1:
                handleMenuKey(slot, keyCode);
                break;
            case 2:
                handleMessageKey(slot, keyCode);
                break;
            case 3:
                handleListKey(slot, keyCode);
                break;
            case 5:
                handleInputKey(slot, keyCode);
                break;
            case 6:
                handleTextKey(slot, keyCode);
                break;
        }
    }

    public static final void handleSlotInput(int slot, int softKey) {
        // Soft-key actions: 0 is the left key and 1 the right, matching the footer anchors LEFT
        // and RIGHT.
        switch (slotStates[slot]) {
            case 1:
                activateMenuItem(slot, softKey);
                break;
            case 2:
                handleMessageInput(slot, softKey);
                break;
            case 3:
                confirmListKey(slot, softKey);
                break;
            case 4:
                handleScrollKey(slot, softKey);
                break;
            case 5:
                handleInputAction(slot, softKey);
                break;
            case 6:
                handleTextScreenKey(slot, softKey);
                break;
        }
    }

    public static final void updateSlot(int slot) {
        // Per-frame work: message slots forward to their inner slot, scroll text reads held keys,
        // text input times the caret, and the level screen types dialogue or runs the game.
        switch (slotStates[slot]) {
            case 2:
                updateMessageTicks(slot);
                break;
            case 4:
                scrollByKey(slot);
                break;
            case 5:
                onInputKeyPress(slot);
                break;
            case 6:
                advanceText(slot);
                break;
        }
    }

    public static final void drawSlotRect(int slot, int x, int y, int width, int height) {
        // Menu and level text screens take no bounds; message slots hand their inner slot a fixed
        // box.
        switch (slotStates[slot]) {
            case 2:
                drawMessageBox(slot, x, y, width, height);
                break;
            case 3:
                setListBounds(slot, x, y, width, height);
                break;
            case 4:
                setScrollArea(slot, x, y, width, height);
                break;
            case 5:
                setInputField(slot, x, y, width, height);
                break;
        }
    }

    public static final void selectMenuItem(int slot, int id) {
        // Routes by the current screen id, not by the slot, so nested slots act for the screen
        // they sit in.
        handleMenuAction(currentScreen, id);
    }
    ///}}}

    ///{{{ MENU

    public static final int openMenuScreen(int background) {
        // Clears both soft keys; callers set them with setMenuItem.
        menuBackground = background;
        menuLabels[1] = menuLabels[0] = null;
        menuActions[1] = menuActions[0] = -1;
        return allocSlot(1);
    }

    public static final void drawMenuScreen(int slot, Graphics g) {
        drawImage(menuBackground, g, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Image 7 is drawn along the bottom edge behind the soft-key labels.
        int footerBg = ensureImageHeader(7);
        drawImage(footerBg, g, 0, 208, Graphics.LEFT | Graphics.BOTTOM);

        if (menuLabels[0] != null) {
            drawFooter(g, menuLabels[0], Graphics.LEFT);
        }

        if (menuLabels[1] != null) {
            drawFooter(g, menuLabels[1], Graphics.RIGHT);
        }
    }

    public static final void handleMenuKey(int slot, int keyCode) {
        // A key whose mapped bits include 16 fires soft-key action 0; every other key fires action
        // 1.
        activateMenuItem(slot, (GameCanvas.mapKeyBits(keyCode) & 16) != 0 ? 0 : 1);
    }

    public static final void setMenuItem(int slot, int i, String l, int action) {
        menuLabels[i] = l;
        menuActions[i] = action;
    }

    public static final void activateMenuItem(int slot, int i) {
        // An action of -1 is an unset soft key and does nothing.
        if (menuActions[i] != -1) {
            selectMenuItem(slot, menuActions[i]);
        }
    }
    ///}}}

    ///{{{ MESSAGE

    public static final int openMessageScreen(String text) {
        // Bumping the counter marks that a new screen was opened; see handleMessageInput.
        ++stateCounter;

        // The root menu slot gives background image 1 and the soft keys; the message slot is
        // allocated after it.
        rootSlot = openMenuScreen(ensureImageHeader(1));
        messageText = text;
        subSlot = -1;
        return allocSlot(2);
    }

    public static final void closeMessageScreen(int slot) {
        // The inner slot is freed first, then the root.
        if (subSlot != -1) {
            freeSlot(subSlot);
            subSlot = -1;
        }

        freeSlot(rootSlot);
        rootSlot = -1;
    }

    public static final void setMessageSlot(int slot, int sub) {
        subSlot = sub;
    }

    public static final void drawMessageScreen(int slot, Graphics g) {
        drawMenuScreen(rootSlot, g);

        int idx = ensureFont(31);
        g.setColor(0);
        // Title centred at the top of the 176-pixel screen.
        drawText(idx, g, messageText, 88, 6, Graphics.TOP | Graphics.HCENTER);

        if (subSlot != -1) {
            drawSlot(subSlot, g);
        }
    }

    public static final void handleMessageKey(int slot, int keyCode) {
        if (subSlot != -1) {
            updateSlotInput(subSlot, keyCode);
        }
    }

    public static final void handleMessageInput(int slot, int action) {
        // Remembers the counter so it can tell whether the inner slot's action opened a new
        // message screen.
        int stamp = stateCounter;

        if (subSlot != -1) {
            handleSlotInput(subSlot, action);
        }

        // Pass the action on only if the inner slot did not open a new screen:
        if (stamp == stateCounter) {
            activateMenuItem(rootSlot, action);
        }
    }

    public static final void updateMessageTicks(int slot) {
        if (subSlot != -1) {
            updateSlot(subSlot);
        }
    }

    public static final void drawMessageBox(int slot, int x, int y, int width, int height) {
        if (subSlot != -1) {
            // The inner slot gets the same box every time, 128 by 95 at 24, 58, whatever bounds
            // were passed.
            drawSlotRect(subSlot, 24, 58, 128, 95);
        }
    }
    ///}}}

    ///{{{ TEXT SCREEN

    public static final int openTextScreen() {
        // A null textLines means the level is playing: updates run the game and keys go to the
        // player.
        textLines = null;
        return allocSlot(6);
    }

    public static final void drawTextScreen(int slot, Graphics g) {
        // The level is drawn behind everything, also while dialogue is up.
        drawArea(g, getCameraTarget(), getCameraBase());
        int hudId = ensureImageHeader(8);

        drawHolo(g);

        // The left half of image 8 is drawn whole; the right half is then drawn from row hy down
        // over the same spot.
        drawImageRegion(hudId, g, 0, 0,
                        getImageWidth(hudId) / 2,
                        getImageHeight(hudId),
                        0, 2, 13, Graphics.TOP | Graphics.LEFT);

        // The fill starts 38 * gauge / 400 pixels above the bottom less 3. Example: height 50 and
        // gauge 200 give hy = 50 - 3 - 19 = 28, so rows 28 to 49 are drawn at y 41.
        int hy = getImageHeight(hudId) - 3 - player.gauge * 38 / 400;

        drawImageRegion(hudId, g, getImageWidth(hudId) / 2, hy,
                        getImageWidth(hudId) / 2,
                        getImageHeight(hudId) - hy,
                        0, 2, 13 + hy, 0);

        if (textLines != null) {
            int idx = ensureFont(31);
            int footerBg = ensureImageHeader(7);
            // Up to 3 lines are visible at once.
            int count = Math.min(3, textLines.length);
            // Box height: three lines plus 5 pixels of padding above and below.
            int h = 3 * getFontHeight(idx) + 10;
            // The box sits 3 pixels above the footer image.
            int y = 208 - h - 3 - getImageHeight(footerBg);

            if (iconIndex != -1) {
                int f = ensureFrames(22);

                // Left portraits (portraitAnchor 4) sit at x 3; right ones are aligned to x 173.
                if (portraitAnchor == 4) {
                    drawFrame(f, g, iconIndex, 3, y - getFrameBaseHeight(f));
                } else {
                    drawFrame(f, g, iconIndex,
                              173 - getFrameBaseWidth(f),
                              y - getFrameBaseHeight(f));
                }
            }

            // Half-transparent black fill with a black outline.
            fillPolygonRect(g, 3, y, 170, h, 0x7F000000);
            g.setColor(0x000000);
            g.drawRect(3, y, 170, h);
            g.setColor(0xFFFFFF);
            y += 5;

            int first, last;

            if (lineIndex < textLines.length) {
                first = (Math.max(Math.min(lineIndex, textLines.length - 1) - count + 1,
                                  0));
                last = lineIndex;
                scrollStart = first;
            } else {
                first = scrollStart;
                last = Math.min(first + count, textLines.length);
            }

            for (int i = first; i < last; i++) {
                drawText(idx, g, textLines[i], 8, y, Graphics.TOP | Graphics.LEFT);
                y += getFontHeight(idx);
            }

            // The line being typed shows its first charIndex characters.
            if (lineIndex < textLines.length) {
                String text = textLines[lineIndex].substring(0, charIndex);
                drawText(idx, g, text, 8, y, Graphics.TOP | Graphics.LEFT);

                // Blink cursor:
                if (charIndex % 2 == 0) {
                    g.fillRect(8 + stringWidth(idx, text), y, charWidth(idx, ' '),
                               getFontHeight(idx));
                }
            }

            drawImage(footerBg, g, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
            drawFooter(g, "Ok", Graphics.RIGHT);
        }
    }

    public static final void advanceText(int slot) {
        if (textLines != null) {
            // Types one character per update; the line ends when charIndex reaches its length.
            if (lineIndex < textLines.length &&
                ++charIndex >= textLines[lineIndex].length()) {
                ++lineIndex;
                charIndex = 0;
            }
        } else {
            // With no dialogue the game updates instead, so play is paused while text is up.
            updateGame();
        }
    }

    private static final void closeTextScreen() {
        // Clears the dialogue before resuming the script, so a text op that runs next can set new
        // lines.
        textLines = null;
        finishScript();
    }

    public static final void handleTextScreenKey(int slot, int action) {
        if (textLines != null) {
            // Action 1 is the right soft key, matching the "Ok" label drawn at the right.
            if (action == 1) {
                closeTextScreen();
            }
        } else {
            // While playing, either soft key leaves the level: phase 1 reloads the menu assets and
            // opens the main menu, and gamePhase stays 2 so Resume is offered.
            closeMenuSlot();
            startLoading(1);
        }
    }

    public static final void handleTextKey(int slot, int keyCode) {
        int keyBits;

        if (textLines != null) {
            // Key bits 16 first finish the typing and jump to the last page; pressed again, they
            // close the dialogue.
            if ((keyBits = GameCanvas.mapKeyBits(keyCode)) == 16) {
                if (lineIndex < textLines.length) {
                    lineIndex = textLines.length;
                    charIndex = 0;

                    int count = Math.min(3, textLines.length);
                    // Shows the final lines once typing is skipped.
                    scrollStart = textLines.length - count;
                } else {
                    closeTextScreen();
                }
            } else if (keyBits == 1) {
                // Bits 1 and 2 scroll one line up or down within the text.
                scrollStart = Math.max(scrollStart - 1, 0);
            } else if (keyBits == 2) {
                int count = Math.min(3, textLines.length);
                scrollStart = Math.min(scrollStart + 1, textLines.length - count);
            }
        } else {
            applyGameInput(keyCode);
        }
    }

    public static final void setTextContent(int slot, String str) {
        int idx = ensureFont(31);

        // Reset so untagged text shows no portrait.
        iconIndex = -1;

        // "<" + side ('r' = right) + portrait digit + ">" prefix:
        if (str.startsWith("<")) {
            // Example: "<r2>Hello" gives anchor 8, portrait 2 and the text "Hello".
            portraitAnchor = str.charAt(1) == 'r' ? 8 : 4;
            iconIndex = str.charAt(2) - '0';
            str = str.substring(str.indexOf('>') + 1);
        }

        // Wrapped to 160 pixels; typing restarts from the first character.
        textLines = splitString(wrapLines(str, idx, 160), '\n');
        scrollStart = lineIndex = charIndex = 0;
    }

    ///}}}

    ///{{{ LIST

    public static final int openListScreen() {
        listItems = null;
        listValues = null;
        selectedIndex = listTop = 0;
        return allocSlot(3);
    }

    public static final void setListItems(int slot, String[] items, int[] values) {
        listItems = items;
        listValues = values;
    }

    public static final void scrollList(int slot, int index) {
        // Clamped to the list, then the 4-row window moves just enough to show it. Example:
        // listTop 0 and index 5 give listTop 2.
        selectedIndex = clamp(index, 0, listValues.length - 1);

        if (selectedIndex < listTop) {
            listTop = selectedIndex;
        } else if (selectedIndex > listTop + 4 - 1) {
            listTop = selectedIndex - 4 + 1;
        }
    }

    public static final void selectListValue(int slot, int value) {
        // A value not in the list changes nothing. All lists share these fields, so this acts on
        // whichever list was filled last.
        for (int i = listValues.length; --i >= 0;) {
            if (listValues[i] == value) {
                scrollList(slot, i);
                break;
            }
        }
    }

    public static final int getListTop(int slot) {
        return listTop;
    }

    public static final void setListTop(int slot, int value) {
        listTop = value;
    }

    public static final void drawList(int slot, Graphics g) {
        drawArrows(g, listX, listY, listWidth, listHeight, selectedIndex > 0,
                   selectedIndex < listValues.length - 1);

        int idx = ensureFont(31);

        // Up to 4 rows; the height left after the 7-pixel arrow margins is shared out as equal
        // gaps around them.
        int count = Math.min(4, listValues.length);
        int baseline = getFontHeight(idx) - getFontBaseline(idx);
        int spacing = (listHeight - 14 - count * getFontHeight(idx)) / (count + 1);
        int incr = getFontHeight(idx);
        int y = listY + 7 + spacing + baseline / 2;
        for (int i = listTop; i < listTop + count; i++) {
            // Selected row in white, the others in black.
            g.setColor(i == selectedIndex ? 0xFFFFFF : 0);
            drawText(idx, g, listItems[i], listX + listWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += incr + spacing;
        }

        drawFooter(g, "Wybierz", Graphics.LEFT);
    }

    public static final void handleListKey(int slot, int keyCode) {
        int keyBits;

        if ((keyBits = GameCanvas.mapKeyBits(keyCode)) == 16) {
            // Sound 41 on confirm and 42 on moving, with the same key bits as handleTextKey.
            playSoundDefault(ensureSound(41));
            selectMenuItem(slot, listValues[selectedIndex]);
        } else if (keyBits == 1) {
            playSoundDefault(ensureSound(42));
            scrollList(slot, selectedIndex - 1);
        } else if (keyBits == 2) {
            playSoundDefault(ensureSound(42));
            scrollList(slot, selectedIndex + 1);
        }
    }

    public static final void confirmListKey(int slot, int action) {
        // Only the left soft key confirms.
        if (action == 0) {
            playSoundDefault(ensureSound(41));
            selectMenuItem(slot, listValues[selectedIndex]);
        }
    }

    public static final void setListBounds(int slot, int x, int y, int width, int height) {
        listX = x;
        listY = y;
        listWidth = width;
        listHeight = height;
    }
    ///}}}

    ///{{{ SCROLL TEXT

    public static final int openScrollText(String text) {
        scrollText = text;
        // The position starts at 0; the text is wrapped later by setScrollArea, which showMenuSlot
        // reaches through the message box.
        setScrollPos(0);
        footerLabel = null;
        footerAction = -1;
        return allocSlot(4);
    }

    public static final void setFooter(int slot, String label, int action) {
        footerLabel = label;
        footerAction = action;
    }

    private static final int drawTextRow(Graphics g, String text, int y) {
        int idx = ensureFont(31);
        int lineHeight = getFontHeight(idx);

        // A null row, as left by a trailing newline, takes one line of height and draws nothing.
        if (text == null) {
            return lineHeight;
        }

        // These two markers draw images 2 and 3 centred and take the image height.
        if (text.equals("<%jabler%>") || text.equals("<%mee%>")) {
            int l = ensureImageHeader(text.equals("<%jabler%>") ? 2 : 3);
            drawImage(l, g, textWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            lineHeight = getImageHeight(l);
        } else if (text.startsWith("<%highscore")) {
            // The digit after the 11-character prefix picks the entry: the name in black at the
            // left, the score in white at the right.
            int pIndex = Integer.parseInt(text.substring(11, 12));
            g.setColor(0);
            drawText(idx, g, getHighScoreName(pIndex), 0, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            drawText(idx, g, Integer.toString(getHighScore(pIndex)),
                     textWidth, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.setColor(0);
            drawText(idx, g, text, 0, y, Graphics.TOP | Graphics.LEFT);
        }

        return lineHeight;
    }

    private static final int measureTextRow(String text) {
        // Must give the same height as drawTextRow for every row, as maxScroll is built from these
        // heights.
        int lineHeight = getFontHeight(ensureFont(31));

        if (text != null && (text.equals("<%jabler%>") || text.equals("<%mee%>"))) {
            int l = ensureImageHeader(text.equals("<%jabler%>") ? 2 : 3);
            lineHeight = getImageHeight(l);
        }

        return lineHeight;
    }

    public static final void drawScrollText(int slot, Graphics g) {
        drawArrows(g, textX, textY, textWidth, textHeight, scrollPos > 0,
                   scrollPos < maxScroll);

        // Clip and origin move to the text area, so rows draw from x 0.
        g.setClip(textX, clipY, textWidth, clipHeight);
        g.translate(textX, clipY);

        // scrollPos is in 1/256 pixel, so 2560 scrolls 10 pixels.
        int y = -(scrollPos >> 8);

        // Stops once a row starts below the clip.
        for (int i = 0; i < wrappedLines.length && y < clipHeight; i++) {
            y += drawTextRow(g, wrappedLines[i], y);
        }

        g.translate(-textX, -clipY);
        // Resets to the whole screen rather than the caller's clip.
        g.setClip(0, 0, 176, 208);

        // Until the end is reached the left key shows Więcej and pages; at the end it shows the
        // footer, if one is set.
        if (scrollPos < maxScroll) {
            drawFooter(g, "Więcej", Graphics.LEFT);
        } else if (footerLabel != null) {
            drawFooter(g, footerLabel, Graphics.LEFT);
        }
    }

    public static final void handleScrollKey(int slot, int action) {
        // Left soft key only: page down, or run the footer action at the end.
        if (action == 0) {
            if (scrollPos < maxScroll) {
                pageScroll(slot);
            } else if (footerAction != -1) {
                selectMenuItem(slot, footerAction);
            }
        }
    }

    private static final void setScrollPos(int pos) {
        // Kept between 0 and maxScroll; a negative maxScroll yields 0.
        scrollPos = clamp(pos, 0, maxScroll);
    }

    private static final void scrollBy(int dist) {
        setScrollPos(scrollPos + dist);
    }

    public static final void pageScroll(int slot) {
        // One clip height, in 1/256 pixel.
        scrollBy(clipHeight << 8);
    }

    public static final void scrollByKey(int slot) {
        // Only a keys value of exactly 1 or 2 scrolls, so another key held with them stops it.
        int keyState = GameCanvas.keys;

        int f = ensureFont(31);
        // Example: a 14-pixel font scrolls 490/256, about 2 pixels per update.
        int speed = 35 * getFontHeight(f);
        if (keyState == 1) {
            scrollBy(-speed);
        } else if (keyState == 2) {
            scrollBy(speed);
        }
    }

    public static final void setScrollArea(int slot, int x, int y, int width, int height) {
        textX = x;
        textY = y;
        textWidth = width;
        textHeight = height;

        // Wrapped to the full width of the area.
        wrappedLines = splitString(wrapLines(scrollText, ensureFont(31), textWidth),
                                   '\n');

        int totalHeight = 0;

        for (int i = wrappedLines.length; --i >= 0;) {
            totalHeight += measureTextRow(wrappedLines[i]);
        }

        // Leave room for the scroll arrows when the text does not fit:
        if (totalHeight > textHeight) {
            // Text that does not fit gives up 7 pixels at the top and bottom for the arrows.
            clipY = textY + 7;
            clipHeight = textHeight - 14;
        } else {
            clipY = textY;
            clipHeight = textHeight;
        }

        // Update scroll limit:
        maxScroll = (totalHeight - clipHeight) << 8;
        // Re-clamps the position against the new limit; with text that fits, maxScroll is negative
        // and the position becomes 0.
        setScrollPos(scrollPos);
    }
    ///}}}

    ///{{{ TEXT INPUT

    public static final int startTextInput(int maxLen, String text, int action) {
        maxLength = maxLen;
        // The caret starts at the end of the initial text.
        inputBuffer = new StringBuffer(text);
        caretPos = inputBuffer.length();
        pressCount = 0;
        nextAction = action;
        return allocSlot(5);
    }

    public static final void drawTextInput(int slot, Graphics g) {
        int idx = ensureFont(31);
        String inputText = getInputText(slot);

        // The text is centred in the field.
        int textOffset = (fieldWidth - stringWidth(idx, inputText)) / 2;

        g.translate(textOffsetX, textOffsetY);

        drawText(idx, g, inputText, textOffset, 0, Graphics.TOP | Graphics.LEFT);

        // The caret is as wide as the character under it plus 1, or a space plus 1 at the end.
        int caretLen = charWidth(idx, (caretPos < inputText.length()) ?
                                  inputText.charAt(caretPos) : ' ') + 1;

        int caretOffset = textOffset +
                          stringWidth(idx, inputText.substring(0, caretPos));

        if (isCaretVisible()) {
            fillRect(g, caretOffset, 0, caretLen, getFontHeight(idx), 0xFFFFFF);
        }

        g.translate(-textOffsetX, -textOffsetY);

        // Clip reset to the whole screen before the soft keys are drawn.
        g.setClip(0, 0, 176, 208);

        // Zapisz appears only with some text, matching handleInputAction.
        if (getInputText(slot).length() > 0) {
            drawFooter(g, "Zapisz", Graphics.LEFT);
        }

        drawFooter(g, "Usuń", Graphics.RIGHT);
    }

    public static final String getInputText(int slot) {
        return inputBuffer.toString();
    }

    private static final void insertKeyLetter(int keyCode) {
        // Key codes 48 to 57 index keyLetters rows 0 to 9.
        int value = keyCode - 48;

        // At the end the first letter is appended and the caret stays on it, so the next press of
        // the same key cycles it.
        if (caretPos >= inputBuffer.length()) {
            if (inputBuffer.length() < maxLength) {
                inputBuffer.append(keyLetters[value].charAt(0));
            }
        } else {
            for (int i = 0; i < keyLetters[value].length(); i++) {
                if (keyLetters[value].charAt(i) == inputBuffer.charAt(caretPos)) {
                    // Same key: the character moves to the next letter, wrapping. Example: on key
                    // 2, C becomes 2 and 2 becomes A.
                    inputBuffer.setCharAt(caretPos,
                                          keyLetters[value].charAt(wrapIndex(i + 1, 0,
                                                                             keyLetters[value].length())));
                    return;
                }
            }

            // Another key: its first letter is appended and the caret moves onto it. Example: "B"
            // with the caret on B and key 3 gives "BD" with the caret on D.
            if (inputBuffer.length() < maxLength) {
                inputBuffer.append(keyLetters[value].charAt(0));
            }

            advanceCaret();
        }
    }

    public static final void handleInputKey(int slot, int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            insertKeyLetter(keyCode);
            // A digit restarts the idle count that advances the caret.
            pressCount = 0;
        } else if (keyCode == -8) {
            // Key code -8 deletes.
            deleteInputChar();
        }
    }

    public static final void handleInputAction(int slot, int action) {
        if (action == 0) {
            // The left key runs nextAction only with some text; the right key deletes.
            if (getInputText(slot).length() > 0) {
                selectMenuItem(slot, nextAction);
            }
        } else if (action == 1) {
            deleteInputChar();
        }
    }

    public static final void onInputKeyPress(int slot) {
        // Runs every update: counts blink ticks and idle updates.
        ++blinkTick;

        // Advance to next position if there hasn't been any input for some time:
        if (++pressCount > 12) {
            // After 13 updates without a digit the caret moves past the character, so the next
            // press starts a new one; at the end it stays put.
            advanceCaret();
        }
    }

    private static final void deleteInputChar() {
        // At the end the caret first moves back one, so the last character is removed; inside the
        // text, the character under the caret and all after it go. Example: "AB" with the caret on
        // B gives "A".
        if (caretPos >= inputBuffer.length()) {
            caretPos = Math.max(caretPos - 1, 0);
        }

        inputBuffer.setLength(caretPos);
    }

    private static final void advanceCaret() {
        if (caretPos < inputBuffer.length()) {
            ++caretPos;
        }
    }

    private static final boolean isCaretVisible() {
        // Shown for 4 ticks, hidden for 4.
        return ((blinkTick >> 2) & 1) != 0;
    }

    public static final void setInputField(int slot, int x, int y, int width,
                                           int height) {
        int idx = ensureFont(31);

        fieldWidth = width;
        // One line high; the line is centred vertically in the given height.
        fieldHeight = getFontHeight(idx);

        textOffsetX = x;
        textOffsetY = y + (height - fieldHeight) / 2;
    }

    ///}}}

    ///{{{ PARTICLE SYSTEM

    public static final void initParticles() {
        hitCount = 0;
        shotCount = 0;
        particleCount = 0;

        // 24 particles are allocated once per level and reused.
        particles = new Sprite[24];

        for (int i = particles.length; --i >= 0;) {
            particles[i] = new Sprite();
        }
    }

    public static final void releaseParticles() {
        particles = null;
    }

    public static final void spawnParticle(int type, int x, int y, int momX,
                                           int momY) {
        // When all 24 are live the spawn is dropped, and a dropped type-0 spawn is not counted.
        if (particleCount < particles.length) {
            Sprite particle = particles[particleCount++];
            particle.spawn(type, x, y, momX, momY);
            particle.active = true;

            if (type == 0) {
                shotCount++;
            }
        }
    }

    public static final void releaseParticle(Sprite p) {
        // Only marks it; updateParticles moves it out of the live range on its next pass.
        p.active = false;
    }

    public static final void countHit() {
        hitCount++;
    }

    public static final int getHitRatio() {
        // Percentage of type-0 spawns that hit (countHit calls); 0 before anything has been
        // spawned.
        return shotCount > 0 ? hitCount * 100 / shotCount : 0;
    }

    public static final void drawParticles(Graphics g) {
        for (int i = particleCount; --i >= 0;) {
            particles[i].draw(g);
        }
    }

    public static final void updateParticles() {
        for (int i = particleCount; --i >= 0;) {
            particles[i].update();
        }

        // Move inactive particles past the end of the active range:
        for (int i = particleCount; --i >= 0;) {
            // Walking down means the entry swapped in from the end was already checked.
            if (!particles[i].active) {
                // Swaps with the last live entry and shrinks the range, so the live entries stay
                // packed at the front.
                Sprite tmp = particles[particleCount - 1];
                particles[particleCount - 1] = particles[i];
                particles[i] = tmp;
                --particleCount;
            }
        }

        // Check for collisions:
        resolveParticleHits();
    }

    public static final void resolveParticleHits() {

        for (int i = particleCount; --i >= 0;) {
            Sprite p = particles[i];

            if (p.active) {
                // Kinds 0 to 3 hit sprites; higher kinds hit only a living player and vanish on
                // contact.
                if (p.kind <= 3) {
                    collideSprite(p);
                } else if (player.isAlive() && player.collidesWith(p)) {
                    player.reduceGauge(p.getDamage());
                    p.vanish();
                }
            }
        }
    }
    ///}}}

    ///{{{ EFFECTS AND CAMERA

    public static final void initEffects() {
        effectTypes = new int[8];
        // -1 marks every entry free.
        effectTypes = fillArray(effectTypes, -1);
        effectX = new int[8];
        effectY = new int[8];
        effectFrames = new int[8];
    }

    public static final void releaseEffects() {
        effectTypes = null;
        effectX = null;
        effectY = null;
        effectFrames = null;
    }

    public static final void addEffect(int x, int y, int type) {
        int i;

        // Finds the first free entry; when all 8 are busy the effect is dropped.
        for (i = 0; i < effectTypes.length && effectTypes[i] != -1; i++) {
        }

        if (i < effectTypes.length) {
            int targets = ensureFrames(21);
            effectTypes[i] = type;
            // Centred on x and standing on y, in screen pixels, using the base size of resource
            // 21's frame set.
            effectX[i] = scaleX(x) - getFrameBaseWidth(targets) / 2;
            effectY[i] = scaleY(y) - getFrameBaseHeight(targets);
            effectFrames[i] = 0;
        }
    }

    public static final void drawEffects(Graphics g) {
        int frames = ensureFrames(21);
        int tiles = ensureTiles(30);

        for (int i = effectTypes.length; --i >= 0;) {
            if (effectTypes[i] != -1) {
                // Resource 30's tile set gives the frame for each type and step.
                int tile = getTileIndex(tiles, effectTypes[i], effectFrames[i]);
                drawFrame(frames, g, tile, effectX[i], effectY[i]);
            }
        }
    }

    public static final void updateEffects() {
        ensureFrames(21);
        int tiles = ensureTiles(30);

        for (int i = effectTypes.length; --i >= 0;) {
            if (effectTypes[i] != -1) {
                // Plays each frame once: the count from resource 30's tile set wraps the step, and
                // coming back to 0 frees the entry. Example: a count of 4 shows steps 0 to 3.
                effectFrames[i] = (effectFrames[i] + 1) % getTileValue(tiles,
                        effectTypes[i]);

                if (effectFrames[i] == 0) {
                    effectTypes[i] = -1;
                }
            }
        }
    }

    public static final int getCameraTarget() {
        // Pixels, kept between 0 and the map width less the 176-pixel screen. Example: 40 columns
        // give at most 960 - 176 = 784.
        return clamp(scaleX(cameraX), 0, getBgCols() * 24 - 176);
    }

    public static final int getCameraBase() {
        // The vertical camera offset is fixed at 0.
        return 0;
    }

    public static final int getCameraX() {
        return cameraX;
    }

    public static final void setTargetCameraX(int val) {
        targetCameraX = val;
    }

    public static final int getTargetCameraX() {
        return targetCameraX;
    }

    public static final void snapCamera(int val) {
        // Sets both, so easeCamera has nothing left to move.
        targetCameraX = val;
        cameraX = val;
    }

    public static final void easeCamera() {
        // Moves a sixth of the gap per update; integer division leaves up to 5 units uncovered.
        // Example: a gap of 600 moves 100.
        cameraX += (targetCameraX - cameraX) / 6;
    }
    ///}}}

    ///{{{ GAME FLOW

    public static final void openLevelScreen() {
        levelSlot = openTextScreen();
        // Screen id 5 is the one tryUnlockBonus checks for.
        showMenuSlot(levelSlot, 5);
    }

    public static final void openTitleMenu() {
        int menu = openMenuScreen(ensureImageHeader(0));

        // With a game going, the left key resumes (action 0); otherwise it starts one (action 2).
        if (isGameActive()) {
            setMenuItem(menu, 0, "Wznów", 0);
        } else {
            setMenuItem(menu, 0, "Start", 2);
        }

        setMenuItem(menu, 1, "Menu", 20);
        showMenuSlot(menu, 0);

        // -1 makes it repeat until handleMenuAction stops it on leaving screen 0.
        playSound(ensureSound(43), -1);
    }

    private static final void buildMainMenu() {
        // One row is dropped for Resume without a game, and one for the bonus while it is locked.
        int count = mainMenuOrder.length;

        if (!isGameActive()) {
            --count;
        }

        if (!bonusUnlocked) {
            --count;
        }

        String[] items = new String[count];
        int[] values = new int[count];

        for (int i = 0, j = 0; i < mainMenuLabels.length; i++) {
            // Action 0 needs a game in progress and action 1 the unlocked bonus; every other row
            // is shown.
            if (mainMenuOrder[i] == 0 ? isGameActive() : (mainMenuOrder[i] != 1 ||
                                                          bonusUnlocked)) {
                items[j] = mainMenuLabels[i];
                values[j] = mainMenuOrder[i];
                j++;
            }
        }

        setListItems(mainMenuSlot, items, values);
    }

    public static final void openMainMenu() {
        // Screen 1 is a message screen titled Menu with the list inside; the right soft key
        // returns to the title.
        int menu = openMessageScreen("Menu");

        mainMenuSlot = openListScreen();
        buildMainMenu();

        setMessageSlot(menu, mainMenuSlot);

        setMenuItem(menu, 1, "Wróć", 21);

        showMenuSlot(menu, 1);
    }

    private static final void buildOptionsMenu() {
        // Rebuilt after the sound toggle, so the row text follows the setting.
        String[] items = {formatText("Nick: %1",
                                     new String[] {hasPlayerName() ? playerName : "<brak>"}),
                          formatText("Dźwięk: %1", new String[] {musicOn ? "wł." : "wył."})};

        setListItems(optionsSlot, items, optionMenuIds);
    }

    public static final void openOptionsMenu() {
        int menu = openMessageScreen("Opcje");

        optionsSlot = openListScreen();
        buildOptionsMenu();

        setMessageSlot(menu, optionsSlot);

        setMenuItem(menu, 1, "Wróć", 21);

        showMenuSlot(menu, 2);
    }

    public static final void openHelpScreen() {
        int menu = openMessageScreen("Pomoc");

        setMessageSlot(menu, openScrollText("Jako świeżo upieczony kadet Korpusu Zbrojnego Nowych Światów bierzesz udział w misji zwiadowczej. Do swojej dyspozycji masz ciężkiego mecha klasy Raptor. Powodzenia.\n\nSterowanie:\n4 (lewo), 6 (prawo)  - poruszanie się;\n2 (góra), 8 (dół) - działko góra/dół;\n5 (akcja)  - ogień ciągły;\n3 - broń specjalna;\n1 - wybór broni;"));

        setMenuItem(menu, 1, "Wróć", 21);

        showMenuSlot(menu, 3);
    }

    public static final void openAboutScreen() {
        int menu = openMessageScreen("O programie");

        setMessageSlot(menu, openScrollText("Xybermech:\nRaptor\n0.0.0\n\nLicencja:\n\n<%mee%>\n\nLicencja znaku Xybermech:\n\nOrbit Licensing\n\nDystrybucja:\n\n<%jabler%>\n\nProdukcja:\n\nBlue Harbor Media\n\nSilnik gry:\n\nGEM Sapphire\nBlue Harbor Media\n\nProjekt:\nTomasz Wrona\n\nTechnologia:\nPaweł Zając\n\nProgramowanie gry:\nKarol Sowa\n \nGrafika:\nLeon Kruk\n  \nDźwięk:\nJan Dudek\n  \nTestowanie:\nOlga Sikora"));

        setMenuItem(menu, 1, "Wróć", 21);

        showMenuSlot(menu, 4);
    }

    public static final void openNameScreen(int returnTo) {
        // Where the save action returns to: 2 the options menu, 7 the new-game flow.
        pendingScreen = returnTo;

        int menu = openMessageScreen("Wpisz Nicka");
        // At most 6 characters; action 22 saves.
        nameSlot = startTextInput(6, playerName, 22);

        setMessageSlot(menu, nameSlot);
        showMenuSlot(menu, 6);
    }

    public static final void openMissionSelect() {
        int menu = openMessageScreen("Nowa gra");
        // One row more than the unlocked count; actions are 100 plus the mission index. Example: 2
        // unlocked gives Misja 1 to 3 with actions 100 to 102.
        int count = getUnlockedMissionCount() + 1;
        int[] keys = new int[count];
        String[] items = new String[count];

        for (int i = 0; i < count; i++) {
            keys[i] = 100 + i;
            items[i] = formatText("Misja %1",
                                  new String[] {Integer.toString(i + 1)});
        }

        int list = openListScreen();
        setListItems(list, items, keys);

        setMessageSlot(menu, list);
        // Highlights the newest mission.
        scrollList(list, count - 1);

        setMenuItem(menu, 1, "Wróć", 21);

        showMenuSlot(menu, 7);
    }

    public static final void openBonusScreen() {
        int menu = openMessageScreen("Gadżety");
        setMessageSlot(menu, openScrollText("Gratulacje! Ukończyłeś grę Raptor.\nMożesz pobrać za darmo gadżety łącząc się przez przeglądarkę WAP z poniższymi adresami:\n\nTapeta:\nwww.downloads.example/raptor/raptor3.gif\n\nDzwonek:\nwww.downloads.example/raptor/raptor.mid"));
        setMenuItem(menu, 1, "Menu", 20);
        showMenuSlot(menu, 13);
    }

    public static final void openMissionBriefing() {
        int menu = openMessageScreen(formatText("Misja %1",
                                                new String[] {Integer.toString(missionIndex + 1)}));
        // The footer action 24 starts loading phase 3 once the briefing is read.
        int text = openScrollText(substitutePlayerName(missionTexts[missionIndex]));
        setMessageSlot(menu, text);
        setFooter(text, "Dalej", 24);
        setMenuItem(menu, 1, "Menu", 20);
        showMenuSlot(menu, 8);
    }

    public static final void openSummaryScreen() {
        int menu = openMessageScreen("Podsumowanie");
        // Shows the accuracy from getHitRatio and the score so far.
        int text = openScrollText(formatText(
                "Misja zakończona sukcesem\nCelność: %1%%\nPunkty: %2",
                new String[] {Integer.toString(getHitRatio()),
                              Integer.toString(getScore())}));

        setMessageSlot(menu, text);
        setFooter(text, "Dalej", 24);
        setMenuItem(menu, 1, "Menu", 20);

        showMenuSlot(menu, 9);
    }

    public static final void openHighScoresScreen() {
        int menu = openMessageScreen("Wyniki");
        setMessageSlot(menu, openScrollText("<%highscore0%>\n<%highscore1%>\n<%highscore2%>"));

        setMenuItem(menu, 1, "Wróć", 21);

        showMenuSlot(menu, 10);
    }

    public static final void openResultScreen(int statusCode) {
        // Kept for openScoreResultScreen, which picks its title from it.
        missionOutcome = statusCode;

        int menu = openMessageScreen(statusCode == 0 ? "Brawo!" :
                                     "Porażka");
        setMessageSlot(menu, openScrollText(substitutePlayerName(statusCode ==
                                                                  0 ? "Dowiodłeś swojej odwagi i umiejętności bojowych %N.\nPrzyznano Ci Purpurową Gwiazdę Dominium. Niedługo zostaniesz przydzielony do nowej kampanii na planecie Kylo. Bądź gotów." :
                                                                  "Walczyłeś dzielnie %N. Po rekonstrukcji ciała będziesz mógł do nas powrócić.")));
        setMenuItem(menu, 1, "Dalej", 24);
        showMenuSlot(menu, 11);
    }

    public static final void openScoreResultScreen(boolean isNewHighScore) {
        int menu = openMessageScreen(missionOutcome == 0 ? "Brawo!"
                                     : "Porażka");

        setMessageSlot(menu, openScrollText(formatText(substitutePlayerName(
                isNewHighScore ? "Dołączyłeś do najlepszych:\nPunkty: %1" : "Postaraj się bardziej %N:\nPunkty: %1"),
                new String[] {Integer.toString(getScore())})));

        // A new high score routes the right key to the high scores screen.
        if (isNewHighScore) {
            setMenuItem(menu, 1, "Wyniki", 3);
        } else {
            setMenuItem(menu, 1, "Dalej", 24);
        }

        showMenuSlot(menu, 12);
    }

    public static final void handleMenuAction(int screenId, int action) {
        // Routes the action by the screen that was showing; most branches close that screen first.
        if (screenId == 0) {
            // Stops the repeating sound started by openTitleMenu.
            stopSound(ensureSound(43));
            closeMenuSlot();

            if (action == 2) {
                openNewGame();
            } else if (action == 20) {
                openMainMenu();
            } else if (action == 0) {
                openCurrentScreen();
            }
        } else if (screenId == 1) {
            closeMenuSlot();

            // Remember the list position to restore it upon return:
            menuFocus = getListTop(mainMenuSlot);

            if (action == 21) {
                openTitleMenu();
            } else if (action == 0) {
                openCurrentScreen();
            } else if (action == 2) {
                openNewGame();
            } else if (action == 1) {
                openBonusScreen();
            } else if (action == 6) {
                openAboutScreen();
            } else if (action == 3) {
                openHighScoresScreen();
            } else if (action == 4) {
                openOptionsMenu();
            } else if (action == 5) {
                openHelpScreen();
            } else if (action == 7) {
                exitGame();
            }
        } else if (screenId == 2) {
            // Options screen: actions 10 and 11 are its rows, 21 its Back key.
            if (action == 10) {
                closeMenuSlot();
                openNameScreen(2);
            } else if (action == 11) {
                toggleMusic();
                // The list stays open and is refilled in place.
                buildOptionsMenu();
                playSoundDefault(ensureSound(41));
            } else if (action == 21) {
                closeMenuSlot();
                saveSettings();
                openMainMenu();
                // Returns to the main menu with Options highlighted and the earlier scroll
                // position restored.
                selectListValue(mainMenuSlot, 4); // Options
                setListTop(mainMenuSlot, menuFocus);
            }
        } else if (screenId == 8) {
            closeMenuSlot();

            // Briefing: 24 loads the level, 20 goes to the main menu.
            if (action == 24) {
                startLoading(3);
            } else if (action == 20) {
                openMainMenu();
            }
        } else if (screenId == 7) {
            closeMenuSlot();

            // Mission select: actions from 100 start that mission.
            if (action >= 100) {
                startMission(action - 100);
            } else if (action == 21) {
                closeMenuSlot();
                openMainMenu();
                selectListValue(mainMenuSlot, 2); // New Game
                setListTop(mainMenuSlot, menuFocus);
            }
        } else if (screenId == 9) {
            closeMenuSlot();

            // Summary: 24 moves on to the next mission.
            if (action == 24) {
                nextMission();
            } else if (action == 20) {
                openMainMenu();
                selectListValue(mainMenuSlot, 24);
            }
        } else if (screenId == 13) {
            closeMenuSlot();
            openMainMenu();
            selectListValue(mainMenuSlot, 1);
            setListTop(mainMenuSlot, menuFocus);
        } else if (screenId == 3) {
            closeMenuSlot();
            openMainMenu();
            selectListValue(mainMenuSlot, 5);
            setListTop(mainMenuSlot, menuFocus);
        } else if (screenId == 4) {
            closeMenuSlot();
            openMainMenu();
            selectListValue(mainMenuSlot, 6);
            setListTop(mainMenuSlot, menuFocus);
        } else if (screenId == 10) {
            closeMenuSlot();
            openMainMenu();
            selectListValue(mainMenuSlot, 3);
            setListTop(mainMenuSlot, menuFocus);
        } else if (screenId == 6) {
            if (action == 22) {
                // Saves the typed name at once.
                setPlayerName(getInputText(nameSlot));
                saveSettings();
                closeMenuSlot();

                if (pendingScreen == 2) {
                    openOptionsMenu();
                    // List fields are shared, so this highlights the Nick row of the options list
                    // just opened.
                    selectListValue(mainMenuSlot, 10);
                } else if (pendingScreen == 7) {
                    openNewGame();
                }

            }
        } else if (screenId == 11) {
            closeMenuSlot();
            // Result screen: submitName records the score and opens the score screen.
            submitName();
        } else if (screenId == 12) {
            closeMenuSlot();

            // Score screen: 24 returns to the title, 3 shows the high scores.
            if (action == 24) {
                openTitleMenu();
            } else if (action == 3) {
                openHighScoresScreen();
            }
        }

    }
    ///}}}

    ///{{{ LEVEL STATE

    public static final void addScore(int value) {
        score += value;
    }

    public static final int getScore() {
        return score;
    }

    public static final String substitutePlayerName(String text) {
        // Replaces every %N with the current name.
        return replaceAll(text, "%N", playerName);
    }

    public static final int getUnlockedMissionCount() {
        // Combo option 0 opens all nine missions by reporting 8.
        return isOptionOn(0) ? 8 : unlockedMissions;
    }

    public static final void openCurrentScreen() {
        // Resume goes back to the phase that was left: the briefing for 1, the summary for 3,
        // otherwise the level is reloaded through phase 2.
        if (gamePhase == 1) {
            startMissionPhase();
        } else if (gamePhase == 3) {
            failMission();
        } else {
            startLoading(2);
        }
    }

    public static final void startMission(int index) {
        // Resets the score and opens the briefing; the level loads only once the briefing is
        // confirmed.
        setPhaseIdle();
        score = 0;
        missionIndex = index;

        startMissionPhase();
    }

    public static final void setPhaseIdle() {
        setGamePhase(0);
    }

    public static final void showResultScreen(int status) {
        setGamePhase(0);
        openResultScreen(status);
    }

    public static final void startMissionPhase() {
        setGamePhase(1);
        openMissionBriefing();
    }

    public static final int handleMissionStep(int step) {
        // Step 0 only reports the count, 1.
        if (step != 0 && step <= 1) {
            loadArea(missionIndex);
            // The map uses sheet slot 2 (resource 12) with the 176 by 208 view.
            setMap(bgCols, bgRows, ensureSheet(12), bgData, 176,
                   208);
            initMission();
        }

        return 1;
    }

    private static final void initMission() {
        // Camera and scroll restart from the left edge.
        scrollLeft = 0;
        snapCamera(0);

        player = new Sprite();
        player.initPlayer(0, 0);

        setGamePhase(2);
        playSoundDefault(ensureSound(44));
        openLevelScreen();
    }

    public static final void completeMission() {
        // Completing mission n unlocks n + 1 entries in mission select, up to all nine.
        if (missionIndex + 1 > unlockedMissions) {
            // Example: finishing mission 2 with 1 unlocked sets 3, so mission select lists
            // missions 1 to 4.
            unlockedMissions = Math.min(missionIndex + 1, 8);
        }

        // Bonus: the hit percentage plus one point per 400 health.
        score += getHitRatio() + player.gauge / 400;

        // Example of the bonus above: 60 percent and gauge 800 add 62. Closing the level screen
        // and loading phase 4 then ends at the summary screen.
        closeMenuSlot();
        startLoading(4);
    }

    public static final void failMission() {
        // Phase 3 lets Resume come back to this summary.
        setGamePhase(3);
        openSummaryScreen();
    }

    public static final void submitName() {
        // Records the score under the current name only when it places.
        if (findHighScoreSlot(score) >= 0) {
            addHighScore(score, playerName);
            openScoreResultScreen(true);
        } else {
            openScoreResultScreen(false);
        }
    }

    public static final void nextMission() {
        // Missions are 0..8; after the last one the bonus is unlocked and stored, and phase 6
        // shows the final result.
        if (++missionIndex < 9) {
            startMissionPhase();
        } else {
            // Stored at once, so the bonus entry survives a restart.
            bonusUnlocked = true;
            saveSettings();
            startLoading(6);
        }
    }

    private static final void setGamePhase(int phase) {
        gamePhase = phase;
    }

    public static final boolean isGameActive() {
        // Any phase but 0 counts as a game in progress.
        return gamePhase != 0;
    }

    public static final void updateGame() {
        updateArea();
        updateHolo();

        // The camera follows the player only while no script is running:
        if (getScriptId() == -1) {
            // The target only moves right, following 256 units (one column) behind the player's
            // left edge. Example: left 3000 and target 2000 give 2744.
            setTargetCameraX(Math.max(player.getLeft() - 0x0100,
                                      getTargetCameraX()));
            easeCamera();
            scrollLeft = getCameraX();
        }

        // Runs every update, so a script can trigger as soon as the previous one stops.
        updateScripts();
    }

    public static final int getScrollLeft() {
        return scrollLeft;
    }

    public static final int getScrollRight() {
        // The view's right edge, cut at the map width in world units.
        return Math.min(scrollLeft + 1877,
                        getBgCols() << 8);
    }

    public static final void applyGameInput(int keyCode) {
        // Keys during play go to the player as mapped bits.
        player.onKey(GameCanvas.mapKeyBits(keyCode));
    }

    public static final boolean canSave() {
        return true;
    }

    public static final void writeProgress(DataOutputStream os) {
        try {
            // One int; readProgress must read the same.
            os.writeInt(unlockedMissions);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static final void readProgress(DataInputStream is) {
        try {
            unlockedMissions = is.readInt();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    ///}}}

    ///{{{ HOLOS

    public static final void initHoloSlots() {
        // No holo is selected and none is available until startHolo runs.
        activeHolo = -1;
        holoFrame = 0;
        holoActive = new boolean[4];
        holoState = new int[4];
        holoTimer = new int[4];

        for (int i = 4; --i >= 0;) {
            holoActive[i] = false;
        }
    }

    public static final void releaseHoloSlots() {
        holoActive = null;
        holoState = null;
        holoTimer = null;
    }

    public static final void drawHolo(Graphics g) {
        if (activeHolo == -1) {
            // With none selected, frame 18 of resource 19's frame set is drawn.
            drawFrameAligned(ensureFrames(19), g, 18, 0, 0, 0);
        } else {
            int w = ensureFrames(19);
            int holos = ensureTiles(28);
            // Advances the animation once per draw, wrapping at the active entry's count in
            // resource 28's tile set.
            holoFrame = (holoFrame + 1) % getTileValue(holos, activeHolo);
            drawFrameAligned(w, g, getTileIndex(holos, activeHolo, holoFrame), 0, 0, 0);
            drawImage(ensureImageHeader(9), g, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Charge bar up to 38 pixels wide in the slot's colour. Example: 5000 of 10000 draws
            // 19 pixels.
            fillRect(g, 23, 6, getHoloTimer() * 38 / getHoloDuration(), 5,
                     holoColors[activeHolo]);
        }
    }

    public static final void updateHolo() {
        if (activeHolo != -1 && getHoloState() == 1) {
            // Recharging adds 83 per update up to the full charge; from empty, 10000 takes 121
            // updates.
            holoTimer[activeHolo] =
                    clamp(holoTimer[activeHolo] + 83, 0,
                          getHoloDuration());
            // Full again: ready to fire.
            if (getHoloTimer() == getHoloDuration()) {
                setHoloState(0);
            }
        }
    }

    public static final void startHolo(int i) {
        // Selects the slot, makes it available and fully charged, and marks it ready.
        activeHolo = i;
        setHoloState(0);
        holoTimer[i] = getHoloDuration();
        holoActive[i] = true;
    }

    public static final int getActiveHolo() {
        return activeHolo;
    }

    public static final boolean tryActivateHolo() {
        // Fires only when ready: the charge empties, recharging starts and its sound plays.
        // Returns whether it fired.
        if (activeHolo != -1 && holoState[activeHolo] == 0) {
            holoTimer[activeHolo] = 0;
            holoState[activeHolo] = 1;
            playSoundDefault(ensureSound(holoSounds[activeHolo]));
            return true;
        } else {
            return false;
        }
    }

    public static final void setHoloState(int val) {
        holoState[activeHolo] = val;
    }

    public static final int getHoloState() {
        return holoState[activeHolo];
    }

    public static final int getHoloTimer() {
        return holoTimer[activeHolo];
    }

    public static final int getHoloDuration() {
        return holoDurations[activeHolo];
    }

    public static final void selectNextHolo() {
        // Steps forward to the next available slot, wrapping, at most 4 steps; the current slot is
        // found again when no other is available. Example: with 1 selected and slots 1 and 3
        // available, 3 is chosen.
        if (activeHolo != -1) {
            int next = activeHolo;

            int l = 4;

            do {
                if (--l < 0) {
                    return;
                }

                next = wrapIndex(next + 1, 0, 4);
            } while (!holoActive[next]);

            activeHolo = next;
        }
    }

    public static final void resetHolos() {
        // Refills and readies every available slot; the others are left as they are.
        for (int i = 4; --i >= 0;) {
            if (holoActive[i] == true) {
                holoTimer[i] = holoDurations[i];
                holoState[i] = 0;
            }
        }
    }
    ///}}}

    ///{{{ SPRITE SYSTEM

    public static final void initSprites() {
        // 16 places to start with; addSprite grows the array as needed.
        activeSprites = new Sprite[16];
    }

    public static final void releaseSprites() {
        activeSprites = null;
    }

    public static final void addSprite(Sprite newSprite) {
        int i = 0;

        for (; i < activeSprites.length && activeSprites[i] != null; i++) {
        }

        // No gap left: the array doubles. Example: 16 full places become 32 and the new sprite
        // goes into place 16.
        if (i == activeSprites.length) {
            Sprite[] newSprites = new Sprite[activeSprites.length << 1];

            System.arraycopy(activeSprites, 0, newSprites, 0, activeSprites.length);
            activeSprites = newSprites;
        }

        activeSprites[i] = newSprite;
    }

    public static final void removeSprite(Sprite oldSprite) {
        // Only the first match is cleared; the place is reused by the next addSprite.
        for (int i = activeSprites.length; --i >= 0;) {
            if (activeSprites[i] == oldSprite) {
                activeSprites[i] = null;
                break;
            }
        }
    }

    public static final void drawSprites(Graphics g) {
        // Layer 0 first, then layer 1:
        for (int i = activeSprites.length; --i >= 0;) {
            Sprite s = activeSprites[i];

            // Sprites still waiting out their spawnDelay are not drawn.
            if (s != null && s.spawnDelay <= 0 && s.layer == 0) {
                s.drawWithFlash(g);
            }
        }

        for (int i = activeSprites.length; --i >= 0;) {
            Sprite s = activeSprites[i];

            if (s != null && s.spawnDelay <= 0 && s.layer == 1) {
                s.drawWithFlash(g);
            }
        }
    }

    public static final void updateSprites() {
        for (int i = activeSprites.length; --i >= 0;) {
            Sprite s = activeSprites[i];

            if (s != null) {
                // A delayed sprite counts down 83 per update instead of acting.
                if (s.spawnDelay <= 0) {
                    s.tick();
                } else {
                    s.spawnDelay -= 83;
                }
            }
        }
    }

    public static final void collideSprite(Sprite bullet) {
        for (int i = activeSprites.length; --i >= 0;) {
            Sprite s = activeSprites[i];

            // Skips empty places, sprites that cannot be hit and sprites the bullet does not
            // touch.
            if (s == null || !s.canAttack() || !s.collidesWith(bullet)) {
                continue;
            }

            s.takeDamage(bullet.getDamage());

            // Kind 3 bullets stay after a hit; other kinds vanish, and kind 0 hits count toward
            // accuracy.
            if (bullet.kind != 3) {
                if (bullet.kind == 0) {
                    countHit();
                }

                bullet.vanish();
            }

            // Only the first sprite found is damaged per call.
            break;
        }
    }
    ///}}}
}
