package app.rating;

/**
 * Told which button of the rate dialog was pressed (a DialogInterface.BUTTON_* value).
 */
public interface RateDialogListener {
    void onClickButton(int which);
}
