/*
 * Holds fixed lookup tables that are read by index. GameCharacter.create uses the same role id to
 * take a character's name from names and its type id from ids, so those two arrays must keep the
 * same length and order. The other arrays hold place labels per map index, music resource paths
 * and two answer labels.
 */
package rpg.extend.game;

/**
 * Static game tables.
 */
public final class GameData {
    /**
     * Character names, indexed by role id.
     */
    public static final String[] names =
            {"\u4efb\u660a\u5929", "\u6768\u6b23\u51dd", "\u90ed\u8317\u97f5", "\u5999\u5982"};

    /**
     * Each entry equals its own index, so typeId matches roleId for roles 0 to 3, and any other
     * role id makes create throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] ids = {0, 1, 2, 3};

    /**
     * Place names, indexed by map.
     */
    public static String[] placeNames = {"\u534a\u8fb9\u5d16 ", "\u6c11\u623f ", "\u6559\u4e3b\u5927\u5385 ",
            "\u9ed1\u6728\u5d16 ", "\u6742\u8d27\u5e97 ", "\u6c11\u5c45 ", "\u6c11\u5c45 ", "\u65e0\u540d\u5c71\u9053 ",
            "\u5341\u91cc\u5761", "\u65e0\u540d\u5c0f\u5f84 ", " ", "\u8944\u9633\u5c0f\u5f84 ",
            "\u8944\u9633\u5357\u57ce", "\u5ba2\u6808 ", "\u6742\u8d27\u5e97 ", "\u6742\u8d27\u5e97 ",
            "\u6742\u8d27\u5e97 ", "\u90ed\u5b85 ", "\u540e\u5385 ", "", " ", " ", "", " ", " ",
            "\u8944\u9633\u4e1c\u90ca ", "\u79e6\u5cad\u5c0f\u9053 ", "\u7ec8\u5357\u540e\u5c71", "\u5b98\u9053 ",
            "\u7ec8\u5357\u5c71\u9053 ", "", "", "", "", "", " ", " ", "\u8944\u9633\u4e1c\u90ca",
            "\u5168\u771f\u5c71\u9053", "\u5168\u771f\u5c0f\u5f84 ", "\u5168\u771f\u9053\u89c2 ",
            "\u8fd0\u6cb3\u6cbf\u5cb8", "", "\u8fd0\u6cb3\u6cbf\u5cb8", "\u4e34\u5b89 ", "\u6742\u8d27\u5e97",
            "\u6742\u8d27\u5e97", "\u6742\u8d27\u5e97", "\u4e34\u5b89\u5ba2\u6808", "\u4e34\u5b89\u6c11\u5c45",
            "\u897f\u6e56 ", "\u897f\u6e56\u83b2\u9635 ", "\u897f\u6e56\u83b2\u96352 ", "\u7687\u5bb6\u65e7\u9662 ",
            "\u8944\u9633\u897f\u90ca ", "\u65e0\u540d\u5c0f\u8def ", "\u7ec8\u5357\u5c71\u4e0b ", "",
            "\u7ec8\u5357\u5c0f\u5f84 ", "\u53e4\u5893\u540e\u95e8", "", "", "", "", "\u8944\u9633\u5317\u57ce",
            "\u534a\u8fb9\u5d16"};

    /**
     * Each path starts with a slash, which marks it as an absolute resource path.
     */
    public final static String[] musicFiles = {"/res/1.mid", "/res/g+.mid"};

    public final static String[] answers = {"\u662f", "\u5426"};
}
