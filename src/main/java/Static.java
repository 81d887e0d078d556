/*
 * Gathers the ids that classes register from their static blocks and routes an id to that class's
 * static setup or teardown. The registered ids go to the lib.Stack base. cinitclones and clears
 * map ids 0 to 10 to the matching class; any other id does nothing.
 */
import java.util.Vector;

import lib.Stack;

public final class Static extends Stack {

    /**
     * A regClass call from another class's static block first initialises this class, so the
     * Vector exists before the first id is added.
     */
    private static Vector staticvector;

    public Static() {
        // Every instance shares the same id list.
        super(staticvector);
    }

    public static void regClass(int id) {
        // Duplicate ids are kept, one entry per call.
        staticvector.addElement(new Integer(id));
    }

    public final void cinitclones(int id) {
        switch (id) {
        case 0:
            _Project.cinitclone();
            break;

        case 1:
            GameScreen.cinitclone();
            break;

        case 2:
            ImageLoader.cinitclone();
            break;

        case 3:
            GameView.cinitclone();
            break;

        case 4:
            GameStage.cinitclone();
            break;

        case 5:
            Game.cinitclone();
            break;

        case 6:
            Unit.cinitclone();
            break;

        case 7:
            GraphicsUtil.cinitclone();
            break;

        case 8:
            Effect.cinitclone();
            break;

        case 9:
            GameData.cinitclone();
            break;

        case 10:
            Util.cinitclone();
            break;
        }
    }

    public final void clears(int id) {
        switch (id) {
        case 0:
            _Project.clears();
            break;

        case 1:
            GameScreen.clears();
            break;

        case 2:
            ImageLoader.clears();
            break;

        case 3:
            GameView.clears();
            break;

        case 4:
            GameStage.clears();
            break;

        case 5:
            Game.clears();
            break;

        case 6:
            Unit.clears();
            break;

        case 7:
            GraphicsUtil.clears();
            break;

        case 8:
            Effect.clears();
            break;

        case 9:
            GameData.clears();
            break;

        case 10:
            Util.clears();
            break;
        }
    }

    static  {
        staticvector = new Vector();
    }
}
