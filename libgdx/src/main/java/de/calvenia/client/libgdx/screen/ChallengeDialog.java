/*
 * Builds a dialog announcing a challenge from the named player, with a green Accept and a red
 * Decline button in the skin's "round" style that run the listeners the caller passes in.
 */
package de.calvenia.client.libgdx.screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class ChallengeDialog extends Dialog {
    public ChallengeDialog(Skin skin, String challengerName, ClickListener acceptListener, ClickListener declineListener) {
        super(challengerName + " wants to challenge you", skin);

        Label textlabel = new Label("Do you want to accept and join their lobby?", skin);
        text(textlabel);


        TextButton accept = new TextButton("Accept", skin, "round");
        accept.setColor(Color.GREEN);
        accept.addListener(acceptListener);

        TextButton decline = new TextButton("Decline", skin, "round");
        decline.setColor(Color.RED);
        decline.addListener(declineListener);


        // Each button goes into the dialog's button table with no result object; libGDX's Dialog
        // also hides itself when either of them is clicked.
        button(accept);
        button(decline);
    }
}
