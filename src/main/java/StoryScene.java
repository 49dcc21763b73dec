/*
 * Plays a story scene: dark bars slide in from the top and bottom, and a picture slides in from
 * one side while its page text appears a few characters at a time. The player steps through the
 * pages, then the bars slide away and control returns to the fight screen if there is one. update
 * drives a state machine: 0 pause, 1 bars in, 2 pause then load, 3 animate page, 4 wait for key, 5
 * bars out and close. handleKey moves that machine forward or cuts it short, and paint draws from
 * the offsets these two keep. Pages come from levelTable by level, and level 27 follows its last
 * page with a credits screen that reuses the same states with taller bars.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StoryScene extends BaseCanvas
{    
    // Per level: the page count, then for each page
    // the text id, the image name id and the mirror flag.
    private static final short[][][] levelTable = {
        { {1}, {700, 800, 0} },
        { {0} },
        { {1}, {702, 800, 0} },
        { {0} },
        { {1}, {704, 800, 0} },
        { {0} },
        { {1}, {706, 800, 0} },
        { {0} },
        { {1}, {708, 800, 0} },
        { {0} },
        { {1}, {710, 800, 0} },
        { {0} },
        { {1}, {712, 800, 0} },
        { {0} },
        { {1}, {714, 801, 1} },
        { {1}, {715, 801, 1} },
        { {1}, {716, 802, 1} },
        { {1}, {717, 802, 1} },
        { {1}, {718, 803, 1} },
        { {1}, {719, 803, 1} },
        { {1}, {720, 804, 1} },
        { {1}, {721, 805, 0} },
        { {1}, {722, 805, 0} },
        { {1}, {723, 805, 0} },
        { {1}, {724, 805, 0} },
        { {1}, {725, 805, 0} },
        { {1}, {726, 805, 0} },
        { {1}, {727, 805, 0} }
    };
    
    public int level;
    
    public BaseCanvas textView;
    
    public int state;
    public int timer;
    
    public String text;
    public String visibleText;
    public int textLength;
    public int visibleChars;
    
    public Image image;
    
    public int slideOffset;
    public int imageOffset;
    public int imageTarget;
    public int pageIndex;
    public int pageCount;
    
    // Nonzero: the image is mirrored and slides in from the right.
    public int imageAlign;
    
    // Showing the credits.
    public boolean showingCredits;
    
    // The credits follow the last page.
    public boolean isLastLevel;
    
    
    public StoryScene(int level, BaseCanvas callback)
    {
        super(callback, 0, 0, 0, 176, 220, 0);
        
        this.level = level;
        // Row 0 of a level's entry holds the page count, and pages sit in rows 1..pageCount, which
        // is why pageIndex starts at 1.
        this.pageCount = levelTable[this.level][0][0];
        
        this.pageIndex = 1;
        
        this.state = 0;
        this.timer = 0;
        
        slideOffset = 0;
        isLastLevel = false;
        
        // Only level 27 is followed by the credits.
        if (level == 27)
        {
            isLastLevel = true;
        }
        
        
        // Registers this scene for update calls at 40 ms; the fixed steps of 8 and 10 pixels per
        // call set the animation speed.
        GameCanvas.addTimer(this, 40);
        
        // Register the screen
        screens.addElement(this);
        
        // Assemble screen
        this.init();
    }
    
    
    public final int handleKey(int type, int key, int arg)
    {
        switch (type)
        {
        case 265:
            
            switch (key)
            {
            case 101:
                {
                    // On the last level this event switches to credits by replaying the bar slide
                    // from state 1, with pageIndex set to pageCount so that no page is left to
                    // show.
                    if (isLastLevel)
                    {
                        // Show the credits
                        isLastLevel = false;
                        showingCredits = true;
                        state = 1;
                        timer = 0;
                        pageIndex = pageCount;
                        
                        if (null != textView)
                        {
                            textView.setText("");
                        }
                        
                        image = null;
                        System.gc();
                        
                        if (Rocky.g_musicOn)
                        {
                            startMusic();
                        }
                        
                        return 1;
                    }
                    
                    // Release the image and the text, then leave.
                    image = null;
                    System.gc();
                    
                    if (null != textView)
                    {
                        textView.setText("");
                    }
                    
                    state = 5;
                    return 1;
                }
                
            default:
                return 1;
            }
            
        case 275:
            
            // Clearing the flag lets startMusic play again; it is restarted here only while
            // credits are shown.
            Rocky.g_storyMusicStarted = false;
            
            if (showingCredits)
                if (Rocky.g_musicOn)
                {
                    startMusic();
                }
            
            return 1;
            
        case 513:
            
            switch (key)
            {
            // On story pages, direction and digit keys act like fire; during credits they are
            // ignored and only fire proceeds.
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                
                // Only fire works while the credits are shown
                if (showingCredits)
                    return 1;
                
                break;
                
            case Canvas.FIRE:
                break;
                
            default:
                return 1;
            }
            
            // A key during the page animation completes it at once instead of turning the page, so
            // a second key is needed to move on.
            if ((state == 3) && (!showingCredits))
            {
                // Finish animating on.
                imageOffset = imageTarget;
                visibleChars = textLength;
                state = 4;
                timer = 0;
                listener.refresh();
                return 1;
            }
            
            if (state == 4)
            {
                // With one page, pageIndex goes from 1 to 2 and exceeds pageCount, which selects
                // credits or leaving below.
                ++pageIndex;
                
                if (pageIndex <= pageCount)
                {
                    visibleText = "";
                    state = 3;
                    loadPage();
                    timer = 0;
                    return 1;
                }
                
                if (isLastLevel)
                {
                    // Show the credits
                    isLastLevel = false;
                    showingCredits = true;
                    state = 1;
                    timer = 0;
                    textView.setText("");
                    image = null;
                    System.gc();
                    
                    if (Rocky.g_musicOn)
                        startMusic();
                    
                    return 1;
                }
                
                // Release the image and the text, then leave.
                image = null;
                System.gc();
                
                if (null != textView)
                {
                    textView.setText("");
                }
                
                // State 5 slides the bars out in update and then closes the scene.
                state = 5;
                return 1;
            }
            
            return 1;
            
        default:
            return 1;
        }
    }
    
    
    // Draw the story screen.
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        
        // Once the credits are showing, only the dark background is painted here.
        if ((showingCredits) && (state == 4))
        {
            g.setColor(0x1F1F1F);
            g.fillRect(0, 0, 176, 220);
            return;
        }
        
        // No game world behind the story: clear the screen.
        if (null == Rocky.g_fightScreen)
        {
            g.setColor(0x0000FF);
            g.fillRect(0, 0, 176, 220);
        }
        
        // Top
        g.setColor(0x1F1F1F);
        // The top and bottom bars are each slideOffset pixels tall.
        g.fillRect(0, 0, 176, slideOffset);
        
        // Bottom
        g.fillRect(0, 220 - slideOffset, 176, slideOffset);
        
        
        //--------------------------------------------------
        // Draw/Animate incoming image
        //--------------------------------------------------
        
        if (null != image)
        {
            final int imageWidth = image.getWidth();
            final int x;
            
            if (0 == imageAlign)
            {
                // A left-side image starts at x = -imageWidth, fully off screen, and reaches x = 3
                // when imageOffset hits imageTarget = imageWidth + 3.
                x = imageOffset - imageWidth;
            }
            else
            {
                // A mirrored image enters from the right edge and stops with its right edge 3
                // pixels inside 176.
                x = 176 - imageOffset;
            }
            
            if (0 != imageAlign)
            {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, 74, 0);
            }
            else
            {
                g.drawImage(image, x, 74, 0);
            }
            
            if ((null != textView) && (!showingCredits))
            {
                // The text view shows only the first visibleChars characters, which grow as update
                // advances.
                visibleText = text.substring(0, visibleChars);
                textView.setText(visibleText);
            }
            
            visibleText = text.substring(0, visibleChars);
            
            if (null != textView)
            {
                textView.setText(visibleText);
            }
            
        }
        
        
        //--------------------------------------------------
        // Blinking arrow while waiting for a key
        //--------------------------------------------------
        
        
        if ((state == 4) && (timer <= 500))
        {
            // Rows 5, 3 and 1 pixels wide form a small downward triangle centred at x 87.
            g.setColor(0xFFFFFF);
            g.fillRect(85, 216, 5, 1);
            g.fillRect(86, 217, 3, 1);
            g.fillRect(87, 218, 1, 1);
        }
    }
    
    
    // Advance the animation; 'count' is the time elapsed in milliseconds.
    public final void update(int count, int delay)
    {
        // Story bars stop at 66 pixels and leave a band for the picture; credit bars reach 111,
        // and 2 × 111 covers all 220 rows.
        int targetSlide = 66;
        
        if (showingCredits)
        {
            targetSlide = 111;
        }
        
        switch (state)
        {
        case 0:
            timer += count;
            
            if (timer > 1000)
            {
                ++this.state;
                timer = 0;
            }
            
            break;
            
        case 1:
            
            if (slideOffset < targetSlide)
            {
                // Bars grow 8 pixels per call regardless of elapsed time: 66 is reached on the 9th
                // call (72, clamped to 66).
                slideOffset += 8;
            }
            
            if (slideOffset >= targetSlide)
            {
                slideOffset = targetSlide;
                ++this.state;
            }
            
            break;
            
        case 2:
            timer += count;
            
            if (timer > 500)
            {
                // A level with no pages, for example level 1 whose count is 0, has pageIndex 1
                // above pageCount 0 and leaves without showing anything.
                if ((!showingCredits) && (pageIndex > pageCount))
                {
                    // No pages: leave.
                    this.state = 5;
                }
                else if (!showingCredits)
                {
                    loadPage();
                    ++this.state;
                }
                else
                {
                    showCredits();
                    this.state = 4;
                }
                
                this.timer = 0;
            }
            
            // Returns without refresh, because nothing visible changes during the pause.
            return;
            
        case 3:
            
            if (imageOffset < imageTarget)
            {
                // The image moves 10 pixels and the text grows 2 characters per call; the page is
                // done when both reach their targets, so an 80-pixel image (target 83) takes 9
                // calls.
                imageOffset += 10;
            }
            
            if (imageOffset > imageTarget)
            {
                imageOffset = imageTarget;
            }
            
            visibleChars += 2;
            
            if (visibleChars >= textLength)
            {
                visibleChars = textLength;
            }
            
            if ((imageOffset == imageTarget) && (visibleChars == textLength))
            {
                ++this.state;
                this.timer = 0;
            }
            
            break;
            
        case 4:
            if (showingCredits)
                return;
            
            timer += count;
            
            // Wraps the timer so the arrow in paint blinks once per second.
            if (timer >= 1000)
            {
                this.timer = 0;
            }
            
            break;
            
        case 5:
            
            // During credits the bars stay in place and the scene closes at once.
            if ((slideOffset > 0) && (!showingCredits))
            {
                slideOffset -= 8;
            }
            
            if ((slideOffset > 0) && (!showingCredits))
            {
                break;
            }
            
            // Released bitmaps and text areas.
            releaseImages();
            
            Rocky.g_storyScene = null;
            
            releaseCaches();
            
            System.gc();
            
            if (null != Rocky.g_fightScreen)
            {
                // Hands control back to the fight screen: an outcome of 0, 1 or 2 is changed to 4
                // and the round is ended, and any other outcome just unpauses.
                if ((Rocky.g_fightOutcome == 1) || (Rocky.g_fightOutcome == 0) || (Rocky.g_fightOutcome == 2))
                {
                    Rocky.g_fightOutcome = 4;
                    Rocky.g_fightScreen.endRound(true);
                }
                else
                {
                    Rocky.g_fightScreen.setPaused(false);
                }
            }
            
            return;
            
        default:
            return;
        }
        
        // Only states 0, 1, 3 and 4 reach this redraw.
        listener.refresh();
    }
    
    
    //--------------------------------------------------
    
    
    private void loadPage()
    {
        // The page text and the image name come from the string table, through the ids stored in
        // levelTable.
        text = Rocky.g_strings.get(levelTable[level][pageIndex][0]);
        textLength = text.length();
        
        visibleChars = 0;
        
        // Image
        
        image = null;
        // The previous image is released and collected before the next one loads, so both are not
        // held at once.
        System.gc();
        
        if (null == textView)
        {
            // The text view is created for the first page and cleared for later pages.
            textView = new BaseCanvas(this, 100, 0, 66 + 88, 172, 66, 18, 0xFFFFFF, 0xFF00FF, "");
        }
        else
        {
            textView.setText("");
        }
        
        // Image side
        
        imageAlign = levelTable[level][pageIndex][2];
        image = Rocky.loadImage(Rocky.g_strings.get(levelTable[level][pageIndex][1]));
        
        // Full image offset
        
        imageOffset = 0;
        // The extra 3 pixels leave a gap between the image and the screen edge.
        imageTarget = image.getWidth() + 3;
    }
    
    
    private void showCredits()
    {
        if (null != textView)
        {
            textView.setText("");
        }
        
        // The credits text area fills the screen inset by 2 pixels and shows string 599.
        new BaseCanvas(this, 100, 2, 2, 172, 220 - 4, 4, 0xFFFFFF, 0xFF00FF, Rocky.g_strings.get(599));
    }
    
    // Drop the picture and close the story screen.
    private void releaseImages()
    {
        image = null;
        close();
    }
    
    // Start the music once.
    private static boolean startMusic()
    {
        // The music starts once, until g_storyMusicStarted is cleared by the 275 event; the result
        // is always true.
        if (Rocky.g_storyMusicStarted)
        {
            return true;
        }
        
        Rocky.playSound(0, true);
        
        Rocky.g_storyMusicStarted = true;
        
        return true;
    }
}
