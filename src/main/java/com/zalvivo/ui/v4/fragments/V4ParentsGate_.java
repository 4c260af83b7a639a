/*
 * Binds the parents-gate layout's views to the fields of V4ParentsGate, attaches click handlers
 * and then hands control to the parent's viewsPopulated. During onCreate the instance registers
 * itself as a listener on its own OnViewChangedNotifier. Once the view exists, onViewCreated fires
 * that notifier, which calls onViewChanged to look up each view by id in the inflated content.
 * Lookups go through findViewById, which reads contentView_, so binding only finds views between
 * onCreateView and onDestroyView. Instances come from builder(), which passes the arguments set on
 * the builder to the new fragment.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4ParentsGate_
    extends V4ParentsGate
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered in init_, so notifyViewChanged from onViewCreated reaches
     * onViewChanged on this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned from onCreateView. It is null before that call and after onDestroyView,
     * and findViewById relies on that.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in init_ lands on it rather than
        // on whatever notifier was current. The previous notifier is put back afterwards so an
        // enclosing scope keeps its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no content, so every lookup yields
        // null and the null checks in onViewChanged skip wiring.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent class takes precedence, and the layout is inflated only
        // when the parent returns null. Passing false leaves attaching to the container to the
        // fragment machinery.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.v4_parents_gate, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent call so lookups stop reaching views that are being torn down.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after the parent's onViewCreated, so the parent still sees unbound fields
        // at that point.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Each lookup returns null when the layout lacks that id, and the cast fails if the view has
     * another type. All ten digit buttons share numberButtonTapped, which receives the tapped view
     * and so can tell them apart. rootView and actionButton go to their own methods.
     * viewsPopulated runs last, after every field is assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        btnSeven = ((Button) hasViews.findViewById(R.id.btnSeven));
        btnNine = ((Button) hasViews.findViewById(R.id.btnNine));
        questionLabel = ((TextView) hasViews.findViewById(R.id.questionLabel));
        btnZero = ((Button) hasViews.findViewById(R.id.btnZero));
        btnFour = ((Button) hasViews.findViewById(R.id.btnFour));
        actionButton = ((ImageButton) hasViews.findViewById(R.id.actionButton));
        btnTwo = ((Button) hasViews.findViewById(R.id.btnTwo));
        btnSix = ((Button) hasViews.findViewById(R.id.btnSix));
        btnFive = ((Button) hasViews.findViewById(R.id.btnFive));
        answerTextField = ((EditText) hasViews.findViewById(R.id.answerTextField));
        btnEight = ((Button) hasViews.findViewById(R.id.btnEight));
        rootView = ((LinearLayout) hasViews.findViewById(R.id.rootView));
        btnThree = ((Button) hasViews.findViewById(R.id.btnThree));
        containerView = ((LinearLayout) hasViews.findViewById(R.id.containerView));
        btnOne = ((Button) hasViews.findViewById(R.id.btnOne));
        if (btnOne != null) {
            btnOne.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnTwo != null) {
            btnTwo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnThree != null) {
            btnThree.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnFour != null) {
            btnFour.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnFive != null) {
            btnFive.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnSix != null) {
            btnSix.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnSeven != null) {
            btnSeven.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnEight != null) {
            btnEight.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnNine != null) {
            btnNine.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (btnZero != null) {
            btnZero.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.numberButtonTapped(view);
                }

            }
            );
        }
        if (rootView != null) {
            rootView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.rootView();
                }

            }
            );
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ParentsGate_.this.actionButton();
                }

            }
            );
        }
        viewsPopulated();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<V4ParentsGate_.FragmentBuilder_, V4ParentsGate>
    {


        @Override
        public V4ParentsGate build() {
            // Creates the subclass so the wiring above applies, while returning it typed as the
            // parent. args holds whatever arguments were set on the builder.
            V4ParentsGate_ fragment_ = new V4ParentsGate_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
