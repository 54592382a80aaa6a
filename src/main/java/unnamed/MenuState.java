package unnamed;

/**
 * The pause menu's pages and items. Each page has a title, a selected item, soft key labels and
 * the page that BACK returns to; each item a text and the page it opens. Only rows of the items
 * are shown at a time, scrolled with the selection.
 */
final class MenuState {
    static int boxTop;
    static int boxHeight;
    static int padding = 4;
    final Resources resources;
    final Layout layout = new Layout();
    Page[] pages;
    Item[] items;
    int[] visibleItems;
    Position[] itemPositions;
    int itemCount;
    int itemHeight;
    int spacing;
    int scrollTop;
    boolean hasUp;
    boolean hasDown;
    private int rows;
    private final int centerX;

    MenuState(MainDisplay display) {
        this.resources = Resources.instance;
        // Width is read once, when the menu is built.
        this.centerX = display.getWidth() >> 1;
        this.layout.top = 48;
    }

    /**
     * Must run before setPage. itemCapacity must exceed every page's count, since setPage also
     * writes items[count].
     */
    void init(int itemCapacity, int pageCount) {
        this.items = new Item[itemCapacity];
        this.visibleItems = new int[itemCapacity];
        this.itemPositions = new Position[itemCapacity];
        for (int i = 0; i < itemCapacity; i++) {
            this.items[i] = new Item();
            this.itemPositions[i] = new Position();
        }
        this.pages = new Page[pageCount];
        for (int i = 0; i < pageCount; i++) {
            this.pages[i] = new Page();
        }
    }

    void setMode(int rows) {
        this.rows = rows;
    }

    /**
     * Sets the page and the targets of its count items; without texts the page has no items
     * (-2). The fifth and seventh arguments are not used.
     */
    void setPage(int page, int[] texts, int[] targets, int titleId, int unusedA, int count, int unusedB, int backPage, int leftKey, int rightKey) {
        Page current = this.pages[page];
        current.titleId = titleId;
        current.backPage = backPage;
        current.leftKey = leftKey;
        current.rightKey = rightKey;
        this.itemCount = count;
        // Targets past count keep whatever an earlier page set.
        for (int i = 0; i < count; i++) {
            this.items[i].target = targets[i];
        }
        // Marks the entry just past the last item: -2 without texts, -1 with them.
        this.items[count].textId = texts == null ? -2 : -1;
    }

    /**
     * Sets the texts of the page's items and lays out the rows that show.
     */
    void setItems(int page, int[] texts, int length) {
        for (int i = 0; i < length; i++) {
            this.items[i].textId = texts[i];
        }
        this.layoutRows(page);
    }

    /**
     * Keeps the selection inside the window. With rows 3, scrollTop 0 and selected 4, scrollTop
     * becomes 2 and items 2 to 4 show. Before setMode, rows is 0 and no row shows.
     */
    private void layoutRows(int page) {
        int selected = this.pages[page].selected;
        if (selected < this.scrollTop) {
            this.scrollTop = selected;
        } else if (selected >= this.scrollTop + this.rows) {
            this.scrollTop = selected - this.rows + 1;
        }
        this.itemHeight = MainDisplay.lineHeight + this.spacing;
        for (int row = 0; row < this.visibleItems.length; row++) {
            // A row beyond the window or past the last item gets -1. Positions are set for every
            // row either way.
            this.visibleItems[row] = row < this.rows && this.scrollTop + row < this.itemCount ? this.scrollTop + row : -1;
            this.itemPositions[row].x = this.centerX;
            // With lineHeight 12 and spacing 4, the rows sit at y 66, 82 and 98.
            this.itemPositions[row].y = this.layout.top + 18 + row * this.itemHeight;
        }
        this.hasUp = this.scrollTop > 0;
        this.hasDown = this.scrollTop + this.rows < this.itemCount;
    }

    void moveUp(int page) {
        // An empty page keeps its selection, since the modulo would divide by zero.
        if (this.itemCount > 0) {
            // Adding itemCount first makes item 0 wrap to the last item.
            this.pages[page].selected = (this.pages[page].selected + this.itemCount - 1) % this.itemCount;
            this.layoutRows(page);
        }
    }

    void moveDown(int page) {
        if (this.itemCount > 0) {
            this.pages[page].selected = (this.pages[page].selected + 1) % this.itemCount;
            this.layoutRows(page);
        }
    }

    boolean canSelect(int page) {
        // Target -1 marks an item that opens nothing.
        return this.itemCount > 0 && this.items[this.pages[page].selected].target != -1;
    }

    int select(int page) {
        return this.items[this.pages[page].selected].target;
    }

    boolean canGoBack(int page) {
        return this.pages[page].backPage != -1;
    }

    /**
     * Returns -1 when the page has no BACK, which canGoBack checks.
     */
    int back(int page) {
        return this.pages[page].backPage;
    }

    static final class Page {
        int titleId;
        int selected;
        int leftKey;
        int rightKey;
        int backPage;

        /**
         * Clears only the selection; layoutRows brings scrollTop back in line.
         */
        void reset() {
            this.selected = 0;
        }
    }

    static final class Item {
        int textId;
        int target;
    }

    static final class Position {
        int x;
        int y;
    }

    static final class Layout {
        int top;
    }
}
