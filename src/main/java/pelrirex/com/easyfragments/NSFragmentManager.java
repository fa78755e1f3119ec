/*
 * Singleton that shows one fragment at a time in a single container and keeps, for each page, a
 * stack of fragment tags to return to. Setup comes first: the FragmentManager, container id,
 * creator, transition handler and page stacks, then optionally non-retainable tags and default
 * animations. switchToPage and putFragment push the current tag onto a page stack, and goBack pops
 * one. All three go through switchToFragment, which finds or creates the fragment, commits the
 * transaction and tells the handler. An animation armed by setTransactionAnimation applies to the
 * next switch only.
 */
package pelrirex.com.easyfragments;

import android.support.annotation.AnimRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import pelrirex.com.easyfragments.exceptions.UnhandledCreationTagException;

/**
 * This implementation doesn't require developers to manipulate replacing and building fragments.
 * This manager builds on top of the functionalities of the support FragmentManager.
 *
 * Each page keeps a stack of fragment tags, so fragments can be put onto a page and navigated back from.
 * All stack references are fragment tags.
 *
 * This class is a singleton.
 */

public class NSFragmentManager {

    public static final NSFragmentManager _instance = new NSFragmentManager();

    private FragmentManager _manager = null;
    private int _contentId;

    private NSFragmentManagerCallback.FragmentInstanceCreator _fragmentInstanceCreator;
    private NSFragmentManagerCallback.FragmentTransitionHandler _fragmentTransitionHandler;
    /**
     * Empty means nothing is shown yet; switchToPage then saves no tag.
     */
    private String _currentFragmentTag = "";
    private String _currentPageTag = "";
    /**
     * These stay -1 until setDefaultPutAnimation or setDefaultBackAnimation is called; the
     * matching flag, not the id, decides whether they are used.
     */
    private int _putInAnimationResourceId = -1;
    private int _putOutAnimationResourceId = -1;
    private boolean _hasDefaultPutAnimation = false;
    private int _backInAnimationResourceId = -1;
    private int _backOutAnimationResourceId = -1;
    private boolean _hasDefaultBackAnimation = false;
    /**
     * One-shot animation for the next switchToFragment, which clears these after use.
     */
    private int _inAnimationResId = -1;
    private int _outAnimationResId = -1;
    private boolean _hasTransactionAnimation = false;
    /**
     * When true, putFragment and goBack keep the armed animation instead of applying their
     * defaults.
     */
    private boolean _isOverridingDefaultAnimation = false;
    /**
     * Set only by goBack; makes switchToFragment detach the current fragment and replace the
     * container.
     */
    private boolean _isGoingBack = false;

    /**
     * Maps a page tag to the tags to return to, newest on top; the fragment on screen is not on
     * its own page's stack.
     */
    private HashMap<String, Stack<String>> _pageStacks;
    /**
     * Tags in this list get a fresh instance from the creator on every switch instead of reusing
     * one the FragmentManager holds.
     */
    private List<String> _nonRetainableFragmentList;

    private NSFragmentManager(){}

    public static NSFragmentManager getInstance(){
        return _instance;
    }

    /**
     * Resets setup, animation and navigation state so the singleton can be set up again; it needs
     * an assigned FragmentManager, whose fragment list it clears first.
     */
    public void clearInstance(){
        _manager.getFragments().clear();
        _manager = null;
        _fragmentInstanceCreator = null;
        _fragmentTransitionHandler = null;
        _currentFragmentTag = "";
        _currentPageTag = "";
        _putInAnimationResourceId = -1;
        _putOutAnimationResourceId = -1;
        _hasDefaultPutAnimation = false;
        _backInAnimationResourceId = -1;
        _backOutAnimationResourceId = -1;
        _hasDefaultBackAnimation = false;
        _inAnimationResId = -1;
        _outAnimationResId = -1;
        _hasTransactionAnimation = false;
        _isOverridingDefaultAnimation = false;
        _pageStacks = null;
        _nonRetainableFragmentList = null;
        System.gc();
    }
    public void assignFragmentManager(FragmentManager manager){
        this._manager = manager;
    }

    public void assignContentHolderId(int id){
        this._contentId = id;
    }

    public void setFragmentInstanceCreator(NSFragmentManagerCallback.FragmentInstanceCreator fragmentInstanceCreator){
        this._fragmentInstanceCreator = fragmentInstanceCreator;
    }

    public void setFragmentTransitionHandler(NSFragmentManagerCallback.FragmentTransitionHandler fragmentTransitionHandler){
        this._fragmentTransitionHandler = fragmentTransitionHandler;
    }

    /**
     * Each page starts with a stack holding only its main fragment tag, which switchToPage pops to
     * show. Example: {home: feed} gives home the stack [feed].
     */
    public void setUpPageStacks(@NonNull HashMap<String, String>pageNamesAndMainPages){
        _pageStacks = new HashMap<>();
        for(String key: pageNamesAndMainPages.keySet()){
            Stack<String> stack = new Stack<>();
            stack.add(pageNamesAndMainPages.get(key));
            _pageStacks.put(key, stack);
        }
    }

    public void setUpNonRetainableFragments(List<String> nonRetainableFragmentList){
        this._nonRetainableFragmentList = new ArrayList<>();
        this._nonRetainableFragmentList.addAll(nonRetainableFragmentList);
    }

    public void setDefaultPutAnimation(@AnimRes int inAnimationResID, @AnimRes int outAnimationResId){
        this._putInAnimationResourceId = inAnimationResID;
        this._putOutAnimationResourceId = outAnimationResId;
        _hasDefaultPutAnimation = true;
    }

    public void setDefaultBackAnimation(@AnimRes int inAnimationResID, @AnimRes int outAnimationResId){
        this._backInAnimationResourceId = inAnimationResID;
        this._backOutAnimationResourceId = outAnimationResId;
        _hasDefaultBackAnimation = true;
    }

    /**
     * Example: with overrideDefault true, a following putFragment keeps these ids instead of the
     * default put animation; switchToFragment then clears both the ids and the override flag.
     */
    public NSFragmentManager setTransactionAnimation(@AnimRes int inAnimationResID, @AnimRes int outAnimationResId, boolean overrideDefault){
        this._inAnimationResId = inAnimationResID;
        this._outAnimationResId = outAnimationResId;
        this._hasTransactionAnimation = true;
        this._isOverridingDefaultAnimation = overrideDefault;
        return this; // Returns itself so calls can be chained
    }

    /**
     * Example: page A shows x and page B's stack is [b]. Switching to B pushes x onto A's stack
     * and shows b; switching back to A pops x, returning to where the user left.
     */
    public void switchToPage(@NonNull String pageTag){
        if(!_currentPageTag.isEmpty() && !_currentFragmentTag.isEmpty()){
            // Add only if current page exists.
            _pageStacks.get(_currentPageTag).add(_currentFragmentTag);
        }
        String fragmentTag = _pageStacks.get(pageTag).pop();
        try {
            switchToFragment(fragmentTag);
            // The page changes only after the switch succeeds, so the catch below still sees the
            // old page.
            _currentPageTag = pageTag;
        }catch(UnhandledCreationTagException e){
            // Both stacks are put back as they were: the popped tag first, then the saved one.
            _pageStacks.get(pageTag).push(fragmentTag);
            // switchToFragment throws before updating the current fragment tag, so this test
            // matches the one that pushed.
            if(!_currentPageTag.isEmpty() && !_currentFragmentTag.isEmpty()) _pageStacks.get(_currentPageTag).pop();
            _fragmentTransitionHandler.onException(e);
        }
    }
    public void switchToFragment(@NonNull String fragmentTag) throws UnhandledCreationTagException{
        // Kept for onFragmentChanged, which reports the old and new tags.
        String lastFragmentTag = _currentFragmentTag;

        FragmentTransaction transact = _manager.beginTransaction();
        if(_hasTransactionAnimation){ // SET TRANSACTION ANIMATION INFORMATION
            transact.setCustomAnimations(_inAnimationResId, _outAnimationResId);
            _inAnimationResId = -1;
            _outAnimationResId = -1;
            _hasTransactionAnimation = false;
            if(_isOverridingDefaultAnimation) _isOverridingDefaultAnimation = false;
        }

        if(_isGoingBack && !_currentFragmentTag.isEmpty()){
            // On the way back, the shown fragment is detached before the container is replaced.
            transact.detach(getCurrentFragment());
        }


        NSFragment fragment;
        // A null from the creator throws before commit, leaving the screen and the current tag
        // unchanged.
        if(_nonRetainableFragmentList != null && _nonRetainableFragmentList.contains(fragmentTag)){
            fragment = _fragmentInstanceCreator.createInstanceOfFragmentByTag(fragmentTag);
            if(fragment == null){
                throw new UnhandledCreationTagException(fragmentTag);
            }
        }else {
            fragment = getFragmentByTag(fragmentTag);
            if(fragment == null){
                fragment = _fragmentInstanceCreator.createInstanceOfFragmentByTag(fragmentTag);
                if(fragment == null){
                    throw new UnhandledCreationTagException(fragmentTag);
                }
            }
        }

        // Going forward adds on top of the container's current content; an instance the manager
        // already holds, such as one restored with its activity, is only attached, as adding it
        // again throws. Going back replaces everything in the container.
        if(!_isGoingBack) {
            if(fragment == getFragmentByTag(fragmentTag)) transact.attach(fragment);
            else transact.attach(fragment).add(_contentId, fragment, fragmentTag);
        }else{
            transact.replace(_contentId, fragment, fragmentTag).attach(fragment);
            _isGoingBack = false;
        }

        transact.commit();
        // Updated only after commit, so a creation failure above leaves the previous tag in place.
        _currentFragmentTag = fragmentTag;

        _fragmentTransitionHandler.onFragmentChanged(lastFragmentTag, fragmentTag);
    }

    /**
     * Saves the shown fragment on the current page's stack before switching, so switchToPage must
     * have set a current page first.
     */
    public void putFragment(@NonNull String fragmentTag){
        _pageStacks.get(_currentPageTag).add(_currentFragmentTag);
        try {
            // The default put animation is skipped when an overriding one is already armed.
            if (_hasDefaultPutAnimation && !_isOverridingDefaultAnimation) {
                setTransactionAnimation(_putInAnimationResourceId, _putOutAnimationResourceId, false);
            }
            switchToFragment(fragmentTag);
        }catch(UnhandledCreationTagException e){
            _fragmentTransitionHandler.onException(e);
        }
    }

    /**
     * Example: with stack [feed] and detail shown, goBack pops feed, replaces detail with it and
     * returns true; called again on the empty stack, it runs defaultBackAction and returns false.
     */
    public boolean goBack(){
        boolean hasChanged = false;
        // A fragment that consumes the back press stops navigation here; a fragment must be on
        // screen.
        if(getCurrentFragment().onBackPressed()){
            hasChanged = true;
        }else if(getCurrentPageStack().size() > 0){
            String fragmentTag = _pageStacks.get(_currentPageTag).pop();
            try {
                if (_hasDefaultBackAnimation && !_isOverridingDefaultAnimation) {
                    setTransactionAnimation(_backInAnimationResourceId, _backOutAnimationResourceId, false);
                }
                // Set just before the switch; switchToFragment clears it after the replace, the catch
                // below when the fragment cannot be created.
                _isGoingBack = true;
                switchToFragment(fragmentTag);

                hasChanged = true;
            }catch(UnhandledCreationTagException e){
                _isGoingBack = false;
                _fragmentTransitionHandler.onException(e);
            }
        }else{
            // Do default back action
            _fragmentTransitionHandler.defaultBackAction();
        }

        return hasChanged;
    }
    public NSFragment getCurrentFragment(){
        return (NSFragment) _manager.findFragmentByTag(_currentFragmentTag);
    }
    public NSFragment getFragmentByTag(String tag){
        return (NSFragment) _manager.findFragmentByTag(tag);
    }
    public String getCurrentPageTag(){
        return _currentPageTag;
    }
    /**
     * Returns the live stack, not a copy, so changes to it alter navigation.
     */
    public Stack<String> getCurrentPageStack(){
        return _pageStacks.get(_currentPageTag);
    }

}
