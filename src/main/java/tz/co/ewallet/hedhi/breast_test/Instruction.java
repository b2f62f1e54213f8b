/*
 * Shows one of the three self-test steps as a title, a picture and text. getInstance stores the
 * page number in the fragment arguments, and onCreateView reads it back so that the switch can
 * fill the views from the matching string and drawable resources.
 */
package tz.co.ewallet.hedhi.breast_test;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tz.co.ewallet.hedhi.R;

public class Instruction extends Fragment {
  /**
   * BreastTestPager uses PAGES as its page count, so it equals the number of page constants
   * handled in the switch below.
   */
  protected static final int PAGES = 3;

  protected static final int MIRROR = 0;
  protected static final int SHOWER = 1;
  protected static final int LYING = 2;

  int page;

  /**
   * page should be between 0 and PAGES - 1. It is held in the fragment arguments, so a page
   * restored after recreation keeps it.
   */
  protected static Instruction getInstance(int page) {
    Instruction instruction = new Instruction();
    Bundle arguments = new Bundle();
    arguments.putInt("page", page);
    instruction.setArguments(arguments);
    return instruction;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

   View view = inflater.inflate(R.layout.breast_test_instructions, container, false);
   // The page is read from the arguments set by getInstance rather than from the field, because
   // the field is not kept when the fragment is recreated.
   page = getArguments().getInt("page");

    TextView title = view.findViewById(R.id.title);
    TextView instructions = view.findViewById(R.id.instructions);
    ImageView image = view.findViewById(R.id.image);

   // A page other than MIRROR, SHOWER or LYING leaves the views as the layout defines them.
   switch (page) {
     case MIRROR:
       title.setText(R.string.breast_test_mirror_title);
       image.setImageResource(R.drawable.breast_test_mirror);
       instructions.setText(R.string.breast_test_mirror_instructions);
       break;

     case SHOWER:
       title.setText(R.string.breast_test_shower_title);
       image.setImageResource(R.drawable.breast_test_shower);
       instructions.setText(R.string.breast_test_shower_instructions);
       break;

     case LYING:
       title.setText(R.string.breast_test_lying_title);
       image.setImageResource(R.drawable.breast_test_lying);
       instructions.setText(R.string.breast_test_lying_instructions);
       break;
   }
   return view;
  }
}
